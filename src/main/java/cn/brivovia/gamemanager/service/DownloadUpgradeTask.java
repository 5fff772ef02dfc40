/*
 * Downloads an upgrade APK in the background and reports the outcome through the upgrade service's
 * notification. doInBackground takes the URL as its first parameter and writes to a fixed file in
 * the upgrade directory, while DownloadProgressListener updates the notification. onPostExecute
 * then either marks the notification complete and launches the package installer on the saved
 * file, or marks it failed. In both cases the service is stopped afterwards. Notification id 0 is
 * used throughout, so each notify replaces the previous state.
 */
package cn.brivovia.gamemanager.service;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

import java.io.File;

class DownloadUpgradeTask extends AsyncTask<String, String, Boolean> {
    /**
     * Service whose notification, notification manager and context this task uses.
     */
    final UpgradeService upgradeService;

    DownloadUpgradeTask(UpgradeService target) {
        this.upgradeService = target;
    }

    /**
     * Written during the background download and read by showResult on the main thread; AsyncTask
     * makes writes from doInBackground visible to onPostExecute.
     */
    private File outputFile;

    @Override
    protected Boolean doInBackground(String... params) {
        // Runs on AsyncTask's worker thread.
        return downloadApk(params);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        showResult(success);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Receives the values sent through reportProgress, on the main thread.
        updateProgress(values);
    }

    // lets the progress listener publish through this task
    void reportProgress(String... values) {
        publishProgress(values);
    }

    protected Boolean downloadApk(String... params) {
        Boolean result = false;

        // Callers must pass the download URL as the first argument; an empty argument list throws
        // here, before the try.
        String downloadUrl = params[0];
        try {
            // The same path is used on every run.
            outputFile = new File(AppEnvironmentUtil.getUpgradeDir(upgradeService),
                    "_upgrade.apk");
            // Any exception, including one from the directory lookup, yields false, so showResult
            // takes its failure branch.
            result = ApiClient.downloadToFile(downloadUrl, outputFile, new DownloadProgressListener(
                    this));
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    protected void updateProgress(String... values) {

    }

    protected void showResult(Boolean success) {
        try {
            if (success) {
                // 安装
                Uri uri = Uri.fromFile(outputFile);
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                // Needed because the activity is started from a Service context rather than from
                // an activity.
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                upgradeService.notification.defaults = Notification.DEFAULT_SOUND;
                upgradeService.notification.tickerText = "星河助手下载完成";
                upgradeService.notification.icon = android.R.drawable.stat_sys_download_done;
                // Auto-cancel lets a tap on the notification remove it.
                upgradeService.notification.flags |= Notification.FLAG_AUTO_CANCEL;

                upgradeService.notification.contentView.setTextViewText(R.id.tvNotifText1, "下载完成");
                upgradeService.notification.contentView
                        .setViewVisibility(R.id.tvNotifText2, View.GONE);
                upgradeService.notification.contentView.setViewVisibility(R.id.progressBarWrapper,
                        View.GONE);

                // Posted before the installer starts, so the completed state is shown even if
                // startActivity throws.
                upgradeService.notificationManager.notify(0, upgradeService.notification);

                upgradeService.startActivity(installIntent);
            } else {
                upgradeService.notification.tickerText = "星河助手 下载失败, 请确认网络正常后重试.";

                upgradeService.notification.icon = android.R.drawable.stat_sys_download_done;
                upgradeService.notification.flags |= Notification.FLAG_AUTO_CANCEL;

                upgradeService.notification.contentView.setTextViewText(R.id.tvNotifText1, "下载失败");
                upgradeService.notification.contentView
                        .setViewVisibility(R.id.tvNotifText2, View.GONE);
                upgradeService.notification.contentView.setViewVisibility(R.id.progressBarWrapper,
                        View.GONE);

                upgradeService.notificationManager.notify(0, upgradeService.notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after success, failure and caught exceptions alike, so the service stops
            // whenever showResult runs.
            upgradeService.stopSelf();
        }
    }

}
