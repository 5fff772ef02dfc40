/*
 * Background part of a cache clear: removes the stored search history, deletes the cache files,
 * then passes the freed byte count to the UI thread.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.util.ThreadUtil;

class ClearCacheRunnable implements Runnable {
    final SettingsFragment settingsFragment;

    ClearCacheRunnable(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    public void run() {
        // commit blocks until the change is written, and this runs on a background thread.
        settingsFragment.prefs.edit().remove("search_history").commit();
        long size = settingsFragment.clearCacheFiles();
        ThreadUtil.runOnUiThread(new ClearCacheDoneRunnable(this, size));
    }
}
