package cn.brivovia.gamemanager.util;

/**
 * App names for the grouped package list.
 */
public class NameUtil {

    /**
     * The name without spaces of any kind (including no-break and full-width ones) at either end.
     */
    public static String cleanName(String name) {
        // A null name gives an empty string, so callers can always sort and compare the result.
        if (name == null) {
            return "";
        }
        int start = 0;
        int end = name.length();
        // Both loops stop once start meets end, so an all-space name gives an empty string.
        while (start < end && isSpace(name.charAt(start))) {
            start++;
        }
        while (end > start && isSpace(name.charAt(end - 1))) {
            end--;
        }
        return name.substring(start, end);
    }

    private static boolean isSpace(char c) {
        // isWhitespace misses no-break spaces and isSpaceChar misses tabs and newlines; either one
        // counts.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * The group letter (A-Z, or '#' for names that start otherwise) followed by the lower-case
     * name, so the key sorts by group, then by name, and is always longer than its one-character
     * group header.
     */
    public static String toSortKey(String name) {
        // Empty names and first letters outside A-Z, accented ones included, fall under '#':
        // "Zelda" gives "Zzelda", "2048" gives "#2048".
        char first = name.length() > 0 ? Character.toUpperCase(name.charAt(0)) : '#';
        if (first < 'A' || first > 'Z') {
            first = '#';
        }
        return first + name.toLowerCase();
    }
}
