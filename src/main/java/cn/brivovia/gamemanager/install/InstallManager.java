/*
 * Drives the install and cleanup of downloaded games from message-bus events; the constructor
 * subscribes to the bus and onMessage routes each message to its handler. installApp checks the
 * stored record and the extracted-data flag in the BrivoViaClient preferences. It then either
 * hands a data package to the async installer for extraction, or calls startInstall, which chooses
 * silent install or the system installer. Deletion removes rows, files and the flag, then reports
 * the new state on the bus. Slow work runs as ThreadUtil background tasks that call back into this
 * object, and every notification is keyed by the hash of the joined game id and package name.
 */
package cn.brivovia.gamemanager.install;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.download.CacheInfoReader;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.EventTriple;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessagePump;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.stats.StatUploader;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 安装管理
 */
public class InstallManager implements MessageListener {
    /**
     * Client应用
     */
    BrivoViaClientApplication app;

    /**
     * 下载记录数据库
     */
    DatabaseManager downloadDb;
    /**
     * 统计
     */
    StatUploader statistics;
    /**
     * 消息泵
     */
    MessagePump eventBus;

    /**
     * 构造函数
     * @param app Client应用
     */
    public InstallManager(BrivoViaClientApplication app) {
        this.app = app;
        this.downloadDb = app.getDatabaseManager();
        this.statistics = this.app.getStatsReporter();
        this.eventBus = app.getEventDispatcher();

        // Each type registered here is delivered to onMessage below.
        eventBus.register(MessageType.DELETE_DOWNLOAD_RECORD, this);
        eventBus.register(MessageType.DELETE_DOWNLOAD_RECORDS, this);
        eventBus.register(MessageType.INSTALL_APP, this);
        eventBus.register(MessageType.PACKAGE_INSTALLED, this);
        eventBus.register(MessageType.MY_GIFT_DATA_CHANGE, this);
        eventBus.register(MessageType.BOOK_GIFT_DATA_INSERT, this);
        eventBus.register(MessageType.BOOK_GIFT_DATA_DELETE, this);
        eventBus.register(MessageType.BOOK_GIFT_DATA_UPDATE, this);
        eventBus.register(MessageType.INTERESTED_GAME_DATA_DELETE, this);
        eventBus.register(MessageType.INTERESTED_GAME_DATA_INSERT, this);
        eventBus.register(MessageType.INTERESTED_GAME_DATA_UPDATE, this);
    }

    /**
     * 删除下载记录列表
     * @param records 下载记录列表
     */
    @SuppressWarnings("unchecked")
    void deleteRecords(List records) {
        // Deletion touches the database and files, so it is queued to a background thread, where
        // each record goes through deleteRecord in list order.
        ThreadUtil.runInBackground(new DeleteRecordsTask(this, records));

        eventBus.post(MessageType.DELETE_DOWNLOAD_RECORD_COMPLETE, records, 3);
    }

    /**
     * 删除下载记录
     * @param task 下载记录
     */
    void deleteRecord(DownloadTask task) {
        // 更新下载记录
        downloadDb.deleteDownload(task.gameId, task.packageName);
        // 删除下载文件
        FileUtil.deleteFile(task.apkPath);
        FileUtil.deleteFile(task.iconPath);
        // 下载未完成时记录删除统计
        if (task.state != 3) {
            // Statistics are best-effort: any exception from reading the cache info or formatting
            // is swallowed, so the cleanup below still runs. The counts are written in reverse
            // array order, so an array {4, 5, 6} gives the suffix 6_5_4, and a null array gives
            // 0_0_0.
            try {
                long[] countWaitInstall = CacheInfoReader.readCacheInfoWithCount(app, task);
                if (countWaitInstall != null) {
                    statistics.addStat(String.format("btn_delete`wdyx_qbyx_pp2`%d`%d_%d_%d", task.gameId,
                            countWaitInstall[2], countWaitInstall[1], countWaitInstall[0]));
                } else {
                    statistics.addStat(String.format("btn_delete`wdyx_qbyx_pp2`%d`0_0_0", task.gameId));
                }
            } catch (Exception e) {
            }
        }
        // 删除配置文件
        FileUtil.deleteFile(task.apkPath + ".cfg");
        // 删除已有的下载记录及其文件
        DownloadTask existingTask = downloadDb.findPacketDownload(task.gameId, task.packageName);
        // A record found by findPacketDownload, the same lookup installApp uses for data packages,
        // is removed as well: its APK, its .cfg side file, and its row by its own id.
        if (existingTask != null) {
            FileUtil.deleteFile(existingTask.apkPath);
            FileUtil.deleteFile(existingTask.apkPath + ".cfg");
            downloadDb.deletePacketDownload(existingTask.id);
        }
        // 通知下载状态变化
        notifyDownloadState(task);
        // 删除数据包释放标志
        SharedPreferences prefs = app.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
        // Removing this key makes installApp treat the data as not extracted next time. commit
        // writes synchronously before the method continues.
        String packagePrefsKey = "pref_extracted_data_package_" + task.packageName;
        prefs.edit().remove(packagePrefsKey).commit();
        // 刷新可用空间
        ThreadUtil.runInBackground(new RefreshTask(this));
    }

    /**
     * 设置下载状态
     * @param task 下载记录
     */
    private void notifyDownloadState(DownloadTask task) {
        // 根据已安装的版本确定状态
        String status;
        // The status compares the installed version with the record. If the installed versionCode
        // is 5, a record with versionCode 7 gives "2", a record with 5 or lower gives "1", and a
        // package that is not installed gives "0".
        InstalledPackage gi = app.getGameInfoManager().getInstalledGame(task.packageName);
        if (gi != null) {
            if (gi.packageInfo.versionCode < task.versionCode) {
                status = "2";
            } else {
                status = "1";
            }
        } else {
            status = "0";
        }
        Pair p = new Pair(task, status);
        eventBus.post(MessageType.DOWNLOAD_STATES_CHANGE, p, 2);
    }

    /**
     * 安装应用
     * @param task 下载记录
     */
    public void installApp(DownloadTask task) {
        if (task == null) {
            return;
        }
        // The stored record supplies the state, the app name and the data-package path used below.
        // The argument supplies only the game id and package name.
        DownloadTask recordedTask = downloadDb.findPacketDownload(task.gameId, task.packageName);
        if (recordedTask == null) {
            // 没有数据库记录
            startInstall(task);
        } else {
            // 有数据库记录
            SharedPreferences prefs = app.getSharedPreferences("BrivoViaClient",
                    Context.MODE_PRIVATE);
            String packagePrefsKey = "pref_extracted_data_package_" + task.packageName;
            // The flag defaults to false. A package never extracted, or one whose key was removed
            // by deleteRecord or on uninstall, therefore takes the extraction path.
            boolean dataExtracted = prefs.getBoolean(packagePrefsKey, false);
            if (dataExtracted) {
                // 已解压缩，可以安装
                startInstall(task);
            } else {
                // 未解压缩
                if (recordedTask.state != 3) {
                    // 数据包未下载完成
                    if (MainActivity.ready) {
                        // 不能安装
                        app.showShortToast("请下载完\"" + recordedTask.appName + "\"之后再尝试安装.");
                    }
                } else {
                    // Extraction needs an SD card. Without one, only a toast is shown, and only
                    // when MainActivity is ready.
                    if (!FileUtil.hasSdCard()) {
                        // 数据包下载完成
                        if (MainActivity.ready) {
                            // 不能安装
                            app.showShortToast("此游戏包含数据包,数据包需要安装到SD卡,请装入SD卡后重试.");
                        }
                    } else {
                        // 数据包下载完成
                        String joined = AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName);
                        // The installing, success and failure notifications for one game all use
                        // this same hash. Each one therefore replaces or cancels the others.
                        int notificationId = joined.hashCode();
                        // 解压目录是否存在
                        File unzipDir = new File(recordedTask.dataPkgPath);
                        // The target directory is created if it is missing. If mkdirs fails, only
                        // a failure notification is shown and no database state is written.
                        if (!unzipDir.exists()) {
                            boolean mkdirResult = unzipDir.mkdirs();
                            if (!mkdirResult) {
                                showExtractFailure(task.appName + " 解压数据包失败", task.appName,
                                        recordedTask.dataPkgPath + " 不存在", notificationId);
                                return;
                            }
                        }
                        // 解压目录存在、或者目录创建成功
                        if (MainActivity.ready) {
                            // UI已启动，可以更新安装或解压状态
                            eventBus.post(MessageType.PACKAGE_START_EXTRACTING_DATA_PACKAGE, task,
                                    3);
                        }
                        downloadDb.updateDownloadProgress(task.gameId, task.packageName, -1, -1, 6);

                        // State 6 is stored just before this hand-off. ExtractProgressHandler is
                        // given this manager, both records, the directory and the notification id
                        // so it can report on the extraction.
                        app.getAsyncInstaller().install(recordedTask, unzipDir,
                                new ExtractProgressHandler(this, task, notificationId, recordedTask, unzipDir));
                    }
                }
            }
        }
    }

    /**
     * 显示提取失败
     * @param ticker1 通知栏滚动文字
     * @param ticker2 提示标题
     * @param ticker3 提示文字
     * @param notificationId 通知ID
     */
    public void showExtractFailure(String ticker1, String ticker2, String ticker3, int notificationId) {
        // Builds an auto-cancelling notification on the custom layout. ticker1 scrolls in the
        // status bar, ticker2 is the title and ticker3 is the first text line; the progress bar
        // and the second line are hidden.
        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download_done;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.tickerText = ticker1;
        notification.contentIntent = app.getUserGuideIntent();
        notification.contentView = new RemoteViews(app.getPackageName(), R.layout.custom_notification);
        notification.contentView.setTextViewText(R.id.tvNotifTitle, ticker2);
        notification.contentView.setTextViewText(R.id.tvNotifText1, ticker3);
        notification.contentView.setViewVisibility(R.id.progressBarWrapper, View.GONE);
        notification.contentView.setViewVisibility(R.id.tvNotifText2, View.GONE);
        notification.contentView.setTextViewText(R.id.tvNotifTime, FileUtil.formatTime(new Date()));

        app.getNotificationManager().notify(notificationId, notification);
    }

    /**
     * 开始安装流程
     * @param task 下载记录
     */
    final void startInstall(DownloadTask task) {
        // Preparation is queued to a background thread, and the branches below go on without
        // waiting for it.
        prepareInstall(task);

        SharedPreferences prefs = app.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
        // Silent install is opt-in and defaults to false. When it is on, a game that is not yet
        // installed goes straight to the silent path. An installed game is first checked in the
        // background by InstallCheckTask against its InstalledPackage. When it is off, the system
        // installer is opened through clearInstallState with byUser set to true.
        boolean isSlientInstallEnabled = prefs.getBoolean("silent_install", false);
        if (isSlientInstallEnabled) {
            InstalledPackage gameInfo = app.getGameInfoManager().getInstalledGame(task.packageName);
            if (gameInfo == null) {
                startSilentInstall(task);
            } else {
                ThreadUtil.runInBackground(new InstallCheckTask(this, task, gameInfo));
            }
        } else {
            clearInstallState(task, true, false);
        }
    }

    /**
     * 开始静默安装
     */
    final void startSilentInstall(DownloadTask downloadTask) {
        // The UI is told only when MainActivity is ready. State 5 and the notification are written
        // in either case.
        if (MainActivity.ready) {
            eventBus.post(MessageType.PACKAGE_START_SILENT_INSTALL, downloadTask, 1);
        }
        downloadDb.updateDownloadProgress(downloadTask.gameId, downloadTask.packageName, -1, -1, 5);
        // 显示通知
        showInstallingNotification(downloadTask);
    }

    /**
     * 清除安装/解压状态
     */
    final void clearInstallState(DownloadTask downloadTask, boolean byUser, boolean alwaysConfirm) {
        // Stores state 3 and cancels this game's notification before handing off to
        // dispatchInstall, where alwaysConfirm arrives as shouldUninstall.
        if (MainActivity.ready) {
            eventBus.post(MessageType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, downloadTask,
                    1);
        }
        downloadDb.updateDownloadProgress(downloadTask.gameId, downloadTask.packageName, -1, -1, 3);
        String joined = AppEnvironmentUtil.joinIntAndString(downloadTask.gameId, downloadTask.packageName);
        int notificationId = joined.hashCode();
        app.getNotificationManager().cancel(notificationId);
        // 打开安装程序
        dispatchInstall(downloadTask, byUser, alwaysConfirm);
    }

    /**
     * 在后台执行安装前的准备
     * @param info 下载记录
     */
    private void prepareInstall(DownloadTask info) {
        ThreadUtil.runInBackground(new RemovePackageTask(this, info));
    }

    /**
     * 显示安装通知
     */
    private void showInstallingNotification(DownloadTask downloadTask) {
        String joined = AppEnvironmentUtil.joinIntAndString(downloadTask.gameId, downloadTask.packageName);
        // The id is built the same way as in clearInstallState and PackageInstalledTask. That
        // cancel call and the later success notice therefore target this notification.
        int notificationId = joined.hashCode();

        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.tickerText = downloadTask.appName + " 开始安装";
        notification.contentIntent = app.getUserGuideIntent();
        notification.contentView = new RemoteViews(app.getPackageName(), R.layout.custom_notification);
        notification.contentView.setTextViewText(R.id.tvNotifTitle, downloadTask.appName);
        notification.contentView.setTextViewText(R.id.tvNotifText2, "安装中");
        notification.contentView.setViewVisibility(R.id.indeterminateProgressBarWrapper, View.VISIBLE);
        notification.contentView.setViewVisibility(R.id.progressBarWrapper, View.INVISIBLE);
        notification.contentView.setViewVisibility(R.id.tvNotifText1, View.GONE);
        notification.contentView.setViewVisibility(R.id.tvNotifText2, View.VISIBLE);
        notification.contentView.setTextViewText(R.id.tvNotifTime, FileUtil.formatTime(new Date()));

        // 记录游戏安装的统计信息
        app.getStatsReporter().addStat("btn_installgame`jmaz`" + downloadTask.gameId + "`");

        app.getNotificationManager().notify(notificationId, notification);

        // Once the notification is up, the async installer's verify step runs with
        // InstallResultCallbackImpl, which is given the record and this notification id.
        app.getAsyncInstaller().verify(downloadTask,
                new InstallResultCallbackImpl(this, downloadTask, notificationId));
    }

    /**
     * 安装
     * @param downloadTask 下载记录
     * @param byUser 是否由用户发起
     * @param shouldUninstall 是否卸载
     */
    final void dispatchInstall(DownloadTask downloadTask, boolean byUser, boolean shouldUninstall) {
        // When the UI is ready, the activity receives all three values in an EventTriple and
        // launches the installer itself. Otherwise, an installed package of the same name is first
        // checked by VerifyInstallTask in the background; with no such package, the APK is opened
        // directly.
        if (MainActivity.ready) {
            EventTriple p = new EventTriple(downloadTask, byUser, shouldUninstall);
            eventBus.post(MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY, p, 3);
        } else {
            // 查找已安装的同名应用
            InstalledPackage installedPackage = app.getGameInfoManager().getInstalledGame(downloadTask.packageName);
            if (installedPackage != null) {
                ThreadUtil.runInBackground(new VerifyInstallTask(this, installedPackage, downloadTask));
            } else {
                openApkFile(downloadTask);
            }
        }
        // 记录安装统计信息
        app.getStatsReporter().addStat("btn_installgame`xtaz`" + downloadTask.gameId + "`");
        Logger.verbose("btn_installgame`xtaz`" + downloadTask.gameId + "`");
    }

    /**
     * APK签名MD5校验
     * @param path1 要校验的文件
     * @param path2 要校验的文件
     * @return 返回两个文件的签名MD5是否相同
     */
    final boolean isSameValue(String path1, String path2) {
        // Equal non-null hashes give true, and so do two null hashes. Exactly one null hash gives
        // false, so two paths that both fail to hash count as matching.
        String md5_1 = FileUtil.getFileHash(path1);
        String md5_2 = FileUtil.getFileHash(path2);
        return md5_1 != null && md5_1.equals(md5_2) || md5_1 == null && md5_2 == null;
    }

    /**
     * 打开APK文件
     * @param task 下载记录
     */
    final void openApkFile(DownloadTask task) {
        // A file URI with the package-archive MIME type makes the view intent go to the system
        // package installer.
        Uri uri = Uri.parse("file://" + task.apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        /*
         * Set the flag to add a task into a new activity stack.
         */
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The activity is started from the application context, which is why
        // FLAG_ACTIVITY_NEW_TASK is set; Android refuses such a start without it.
        app.startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onMessage(PooledMessage m) {
        // Each case casts m.data to what its sender posts. That is a DownloadTask, a List of
        // DownloadTask, a Pair from PackageInstalledTask, or a List of Integer game ids for the
        // gift cases.
        switch (m.type) {
            case INSTALL_APP:
                installApp((DownloadTask) m.data);
                break;

            case DELETE_DOWNLOAD_RECORD:
                deleteRecord((DownloadTask) m.data);
                break;

            case DELETE_DOWNLOAD_RECORDS:
                deleteRecords((List) m.data);
                break;

            case PACKAGE_INSTALLED:
                Pair computed = (Pair) m.data;
                // The Pair holds the new InstalledPackage and its download record, which is null
                // when no record matched.
                ThreadUtil.runInBackground(new AutoDeletePackageTask(this, computed));
                break;

            case BOOK_GIFT_DATA_DELETE:
                Intent deleteIntent = buildGiftIntent(m);
                // The three gift broadcasts differ only in NotificationType: 0 for insert, 1 for
                // delete and 2 for update.
                deleteIntent.putExtra("NotificationType", 0x1);
                app.sendBroadcast(deleteIntent);
                break;

            case BOOK_GIFT_DATA_INSERT:
                Intent insertIntent = buildGiftIntent(m);
                insertIntent.putExtra("NotificationType", 0x0);
                app.sendBroadcast(insertIntent);
                break;

            case BOOK_GIFT_DATA_UPDATE:
                Intent updateIntent = buildGiftIntent(m);
                updateIntent.putExtra("NotificationType", 0x2);
                app.sendBroadcast(updateIntent);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private Intent buildGiftIntent(PooledMessage m) {
        List<Integer> gameIdList = (List) m.data;
        // putIntegerArrayListExtra takes an ArrayList, so the incoming list is copied into one.
        ArrayList<Integer> arrayList = new ArrayList<Integer>(gameIdList);
        Intent intent = new Intent("cn.brivovia.gamemanager.notifications.showNetGameGift");
        intent.putIntegerArrayListExtra("_Ids", arrayList);
        return intent;
    }
}
