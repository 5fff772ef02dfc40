/*
 * Turns download progress callbacks into updates of the upgrade service's notification. When the
 * total size is known, it redraws at most once per 500 ms, using the service's shared startedAt
 * timestamp to throttle. Each redraw sets the bar and percent text and reposts notification id 0,
 * which is the same id the task later uses for its final state. When the total is unknown, it
 * passes the byte count, in whole KiB, through the task's publishProgress path.
 */
package cn.brivovia.gamemanager.service;

import android.view.View;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.network.ProgressListener;
import cn.brivovia.gamemanager.util.FileUtil;

class DownloadProgressListener implements ProgressListener {
    /**
     * Owning task; the service and its notification are reached through it.
     */
    final DownloadUpgradeTask task;

    DownloadProgressListener(DownloadUpgradeTask target) {
        this.task = target;
    }

    @Override
    public void onProgress(long downloadSize, long totalSize) {
        // A total of zero or less means the size is unknown, so no percentage can be computed.
        if (totalSize > 0) {

            long current = System.currentTimeMillis();
            // A startedAt of 0 lets the first callback through; after that, updates less than 500
            // ms apart are dropped.
            if (task.upgradeService.startedAt == 0
                    || ((current - task.upgradeService.startedAt) > 500)) {
                task.upgradeService.startedAt = current;
                // 展示通知栏下载条
                task.upgradeService.notification.contentView.setViewVisibility(
                        R.id.progressBarWrapper, View.VISIBLE);
                task.upgradeService.notification.contentView.setViewVisibility(R.id.tvNotifText2,
                        View.VISIBLE);
                task.upgradeService.notification.contentIntent = BrivoViaClientApplication
                        .getInstance().getUserGuideIntent();
                // Multiplies before dividing to keep precision, e.g. 512000 of 2048000 bytes gives
                // 51200000 / 2048000 = 25.
                int percent = (int) (downloadSize * 100 / totalSize);
                task.upgradeService.notification.contentView.setProgressBar(R.id.progressBar, 100,
                        percent, false);
                task.upgradeService.notification.contentView.setTextViewText(R.id.tvNotifText1,
                        FileUtil.formatPercent((double) percent));
                task.upgradeService.notification.contentView
                        .setTextViewText(R.id.tvNotifText2, "下载中");

                task.upgradeService.notificationManager.notify(0, task.upgradeService.notification);
            }
        } else {
            // Whole KiB as text, e.g. 3071 bytes reports "2".
            task.reportProgress("" + (downloadSize / 1024));
        }
    }

    /**
     * Completion and errors are left to DownloadUpgradeTask, which acts on the boolean result of
     * the download.
     */
    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Exception error) {
    }

}
