/*
 * Runs on the UI thread after ClearCacheRunnable finishes. It shows a toast with the freed size,
 * formatted by FileUtil, only while the app is in the foreground, and then re-enables the
 * clear-cache button.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.util.FileUtil;

class ClearCacheDoneRunnable implements Runnable
{
    final ClearCacheRunnable parent;
    final long freedBytes;

    ClearCacheDoneRunnable(ClearCacheRunnable parentRunnable, long size)
    {
        parent = parentRunnable;
        freedBytes = size;
    }

    public void run()
    {
        if (FileUtil.isAppInForeground(parent.settingsFragment.context, parent.settingsFragment.context.getPackageName()))
            parent.settingsFragment.app.showShortToast((new StringBuilder()).append("\u6E05\u9664\u7F13\u5B58\u5B8C\u6210,\u91CA\u653E\u4E86").append(FileUtil.formatSize(freedBytes)).append("\u7A7A\u95F4").toString());
        // This runs unconditionally, so the button comes back even when the toast was skipped.
        parent.settingsFragment.clearCacheButton.setEnabled(true);
    }
}
