package cn.brivovia.gamemanager.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The silent install behind AsyncInstaller.verify: installs the downloaded APK as root ("pm install
 * -r" through su), which the settings allow only after a root check. True when pm reports success;
 * on false the install manager falls back to the system installer.
 */
class UrlVerifier {

    static boolean verify(String path) throws java.io.IOException, InterruptedException {
        // The quotes keep a path with spaces as one argument for pm.
        Process process = Runtime.getRuntime().exec(new String[] {"su", "-c", "pm install -r \"" + path + "\""});
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            boolean success = false;
            String line;
            // All output is read before waitFor, so pm cannot stall on a full pipe; any line
            // starting with "Success" counts.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Success")) {
                    success = true;
                }
            }
            // A zero exit code alone is not enough; pm must also have printed Success.
            return process.waitFor() == 0 && success;
        } finally {
            FileUtil.closeQuietly(reader);
            process.destroy();
        }
    }
}
