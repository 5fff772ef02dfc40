package cn.brivovia.gamemanager.err;

import java.io.File;
import java.util.Comparator;

/**
 * Raw Comparator over File objects; anything else passed in fails the cast.
 */
class FileNameComparator implements Comparator {
    final CrashReporter owner;

    FileNameComparator(CrashReporter running) {
        owner = running;
    }

    public int compare(Object o, Object o1) {
        return compareNamesDesc((File) o, (File) o1);
    }

    // Orders files by name, newest-looking names first (reverse lexical order)
    public int compareNamesDesc(File f, File f1) {
        // Negating compareTo gives descending order, e.g. "b" sorts before "a".
        return -f.getName().compareTo(f1.getName());
    }
}
