/*
 * Receives callbacks while a game's data package is extracted and mirrors them in a status-bar
 * notification and event-bus messages. onStart builds the notification. onProgress updates it and
 * posts PACKAGE_EXTRACTING_DATA_PACKAGE when the percentage changes. onSuccess marks the package
 * extracted, starts installing pkg and saves a DataPacket built from target. onFailure removes the
 * partly extracted folder, shows a failure message and resets the download record. onStart must
 * run before onProgress, since onProgress uses the notification it creates.
 */
package cn.brivovia.gamemanager.install;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.model.DataPacket;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.InstallCallback;

import java.io.File;
import java.util.Date;

class ExtractProgressHandler implements InstallCallback {
    /**
     * The task installed after extraction; its name labels the notification, and its ids key the
     * progress events and the download record.
     */
    final DownloadTask pkg;

    final int notificationId;

    /**
     * The data-package task: its apkPath is the archive read for the first entry name, and its ids
     * and paths fill the saved DataPacket.
     */
    final DownloadTask target;

    /**
     * The last reported percentage. It starts at -1 so that the first onProgress call, even with
     * 0, updates the notification.
     */
    private int progress;

    final File extractDir;

    final InstallManager owner;

    private Notification notification;

    /**
     * One Pair is reused for every progress event rather than allocated per call.
     */
    private Pair eventParams;

    /**
     * Initialize a new instance of the ExtractProgressHandler
     */
    ExtractProgressHandler(InstallManager owner_, DownloadTask pkg_, int notificationId_, DownloadTask target_,
            File extractDir_) {
        this.owner = owner_;
        this.pkg = pkg_;
        this.notificationId = notificationId_;
        this.target = target_;
        this.extractDir = extractDir_;
        this.eventParams = new Pair();
        this.progress = -1;
    }

    /**
     * called when the extract completed succeed
     */
    @Override
    public void onSuccess() {
        // The extraction notification is removed before the install starts.
        owner.app.getNotificationManager().cancel(notificationId);
        /* 解压完成至少保存到preferences */
        owner.app.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("pref_extracted_data_package_" + pkg.packageName, true)
                .commit();

        owner.app.getStatsReporter().addStat("installdpsuccess`" + target.gameId + "`" + target.id + "`");

        // The first entry name of the archive at target.apkPath is stored in the DataPacket as
        // its packet name; the game's package name target.packageName goes in pkgName.
        String packageName = FileUtil.getFirstEntryName(target.apkPath);
        owner.startInstall(pkg);

        DataPacket dataPacket = new DataPacket(target.id, target.gameId, target.packageName, target.appName, packageName,
                target.dataPkgPath, target.iconUrl, target.fileLength);
        owner.app.getDatabaseManager().savePacket(dataPacket);
    }

    @Override
    public void onStart() {
        // create the initial notification
        notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;
        notification.tickerText = "开始解压数据包";
        notification.contentIntent = owner.app.getUserGuideIntent();
        // set custom view
        notification.contentView = new RemoteViews(owner.app.getPackageName(), R.layout.custom_notification);
        notification.contentView.setTextViewText(R.id.tvNotifTitle, pkg.appName);
        notification.contentView.setTextViewText(R.id.tvNotifText2, "解压中");
        notification.contentView.setTextViewText(R.id.tvNotifTime, FileUtil.formatTime(new Date()));
        owner.app.getNotificationManager().notify(notificationId, notification);
    }

    @Override
    public void onFailure() {
        // The packet's folder is named by the archive's first entry, as onSuccess records it.
        String packageName = FileUtil.getFirstEntryName(target.apkPath);
        if (packageName != null) {
            FileUtil.deleteRecursively(new File(extractDir, packageName));
        }

        Pair spaceSizes = FileUtil.createExternalStorageCheck();
        // The low-space text is chosen when first + 100 KB exceeds second. Example: first 50,000
        // and second 120,000 gives 50,000 + 102,400 = 152,400 > 120,000.
        if (spaceSizes != null && (Long) spaceSizes.first + 100 * 1024 > (Long) spaceSizes.second) {
            owner.showExtractFailure(this.pkg.appName + " 解压数据包失败", this.pkg.appName,
                    "存储卡空间不足, 解压数据包失败", notificationId);
        } else {
            owner.showExtractFailure(this.pkg.appName + " 解压数据包失败", this.pkg.appName,
                    "解压数据包失败", notificationId);
        }
        if (MainActivity.ready) {
            owner.eventBus.post(MessageType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, this.pkg, 1);
        }
        // Stores progress -1/-1 and state 3 for this game and package, the same reset used after
        // install checks and install results.
        owner.downloadDb.updateDownloadProgress(this.pkg.gameId, this.pkg.packageName, -1L, -1L, 3);
    }

    @Override
    public void onProgress(int newProgress) {
        // Repeated percentages are dropped, so the notification and the event bus see each value
        // only when it changes.
        if (this.progress != newProgress) {
            this.progress = newProgress;
            if (MainActivity.ready) {
                eventParams.first = this.pkg;
                eventParams.second = newProgress;
                owner.eventBus.post(MessageType.PACKAGE_EXTRACTING_DATA_PACKAGE, eventParams, 1);
            }
            // The bar's maximum is 100, so newProgress is shown as a percentage.
            notification.contentView.setProgressBar(R.id.progressBar, 100, newProgress, false);
            notification.contentView.setTextViewText(R.id.tvNotifText1, "正在解压数据包(" + newProgress
                    + "%)");
            owner.app.getNotificationManager().notify(notificationId, notification);
        }
    }
}
