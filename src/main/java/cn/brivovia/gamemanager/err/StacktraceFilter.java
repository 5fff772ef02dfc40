/*
 * Filename filter that accepts names ending in .stacktrace, case-sensitively; the directory and
 * the owner are never consulted.
 */
package cn.brivovia.gamemanager.err;

import java.io.File;
import java.io.FilenameFilter;

class StacktraceFilter implements FilenameFilter {
    final CrashReporter owner;

    StacktraceFilter(CrashReporter running) {
        owner = running;
    }

    public boolean accept(File file, String s) {
        return s.endsWith(".stacktrace");
    }
}
