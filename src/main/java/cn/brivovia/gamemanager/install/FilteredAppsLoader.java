/*
 * Reads the gzip-compressed asset filteredapps on a background thread and adds each line to the
 * manager's filteredPackages set, which isCandidate and isGameCandidate use to exclude packages. A
 * read failure is printed, and any lines read before it stay in the set.
 */
package cn.brivovia.gamemanager.install;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import cn.brivovia.gamemanager.util.FileUtil;

class FilteredAppsLoader implements Runnable {
    final GameInfoManager manager;

    FilteredAppsLoader(GameInfoManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        BufferedReader in = null;
        try {
            String line;
            in = new BufferedReader(new InputStreamReader(new GZIPInputStream(manager.app.getAssets().open("filteredapps"))));

            while ((line = in.readLine()) != null) {
                manager.filteredPackages.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(in);
        }
    }
}
