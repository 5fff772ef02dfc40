/*
 * Runs one self-upgrade per service instance. The first start posts a custom notification, id 0,
 * in its waiting state. It then passes appUrl to a DownloadUpgradeTask that is given this service.
 * Later starts are ignored while running is set.
 */
package cn.brivovia.gamemanager.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;

/**
 * Downloads the client's own new version (extra "appUrl") with a progress notification, then
 * opens the installer.
 */
public class UpgradeService extends Service {
    /**
     * Package-visible so DownloadUpgradeTask, which is given this service, can reach the posted
     * notification and its manager.
     */
    Notification notification;
    NotificationManager notificationManager;
    long startedAt;
    private boolean running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String appUrl = intent.getStringExtra("appUrl");
        // A second start while running is set is dropped along with its appUrl.
        if (running) {
            return START_NOT_STICKY;
        }
        running = true;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;
        // The ticker and first text line are the Chinese for "start download" and "waiting to
        // download".
        notification.tickerText = getString(R.string.app_name) + " 开始下载";
        notification.when = System.currentTimeMillis();
        notification.contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        notification.contentView.setTextViewText(R.id.tvNotifTitle, getString(R.string.app_name));
        notification.contentView.setTextViewText(R.id.tvNotifText1, "等待下载...");
        // The second text line and the progress bar start hidden.
        notification.contentView.setViewVisibility(R.id.tvNotifText2, View.GONE);
        notification.contentView.setViewVisibility(R.id.progressBarWrapper, View.GONE);
        // Tapping the notification fires the application's user-guide intent.
        notification.contentIntent = BrivoViaClientApplication.getInstance().getUserGuideIntent();
        notificationManager.notify(0, notification);
        // appUrl is handed on unchecked, null included.
        new DownloadUpgradeTask(this).execute(appUrl);
        return START_NOT_STICKY;
    }
}
