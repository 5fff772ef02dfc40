package cn.brivovia.gamemanager.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Asks su for root. Blocks until the user answers the su prompt, so call it off the main thread.
 */
public class RootUtil {

    /**
     * True when "su -c id" runs as uid 0.
     */
    public static boolean hasRoot() {
        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec(new String[] {"su", "-c", "id"});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first line is read; id prints one line such as "uid=0(root) gid=0(root)".
            String line = reader.readLine();
            return process.waitFor() == 0 && line != null && line.contains("uid=0");
        } catch (Exception e) {
            // A missing su binary makes exec throw, which counts as no root.
            return false;
        } finally {
            FileUtil.closeQuietly(reader);
            if (process != null) {
                // Ends su if it is still waiting on the prompt.
                process.destroy();
            }
        }
    }
}
