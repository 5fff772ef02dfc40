package cn.brivovia.gamemanager.util;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted, without asking for root: an su binary in the usual
 * places or a build signed with test keys.
 */
public class RootChecker {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    public static boolean isRooted() {
        String tags = Build.TAGS;
        // test-keys marks a build not signed with release keys, typical of custom ROMs.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // Only existence is checked and nothing runs, so no su prompt appears.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
