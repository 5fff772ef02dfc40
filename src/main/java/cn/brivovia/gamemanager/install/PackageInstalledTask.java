/*
 * Handles a newly installed package on a worker thread. It loads the PackageInfo and looks for a
 * download record by package name, version code and APK length. On a match, it stores state 3,
 * replaces the game's notification with a success one, and saves the name in the package table.
 * Any package found in that table then becomes an InstalledPackage, named from the record or from
 * the pref_game_id_info preference. That object is added to the installed-game cache and posted as
 * PACKAGE_INSTALLED, which InstallManager passes to AutoDeletePackageTask.
 */
package cn.brivovia.gamemanager.install;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RemoteViews;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.database.PkgDao;
import cn.brivovia.gamemanager.cache.PackageSizeQuery;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.FileUtil;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class PackageInstalledTask implements Runnable {
    final ComponentHolder holder;
    final String packageName;

    PackageInstalledTask(ComponentHolder holder, String packageName) {
        this.holder = holder;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        try {
            PackageManager pm = holder.registrar.app.getPackageManager();
            // If the package is gone by the time this runs, getPackageInfo throws
            // NameNotFoundException. The exception is printed at the end and nothing else happens.
            final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            DatabaseManager downloadDb = holder.registrar.app.getDatabaseManager();
            File packageFile = new File(packageInfo.applicationInfo.sourceDir);
            // A missing source APK skips all work, including the cache update.
            if (packageFile.exists()) {
                // The name, version code and installed file length all go into the lookup; a null
                // result means no download record matched.
                DownloadTask downloadTask = downloadDb.findDownloadByName(packageInfo.packageName,
                        packageInfo.versionCode, packageFile.length());

                boolean isBrivoviaPackage = false;
                PkgDao pkgsDb = holder.registrar.app.openPkgsDb(true);
                // The package table decides whether the package is tracked. A package that is
                // neither in it nor matched to a record never reaches the cache.
                isBrivoviaPackage = pkgsDb.isPkgExists(packageInfo.packageName);
                if (downloadTask != null) {
                    // 更新下载记录的状态
                    downloadDb.updateDownloadProgress(downloadTask.gameId, downloadTask.packageName, -1, -1,
                            3);
                    // 显示通知
                    Notification notification = new Notification();
                    notification.icon = android.R.drawable.stat_sys_download_done;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.tickerText = downloadTask.appName + " 安装成功";
                    notification.contentIntent = holder.registrar.app.getUserGuideIntent();
                    notification.contentView = new RemoteViews(holder.registrar.app.getPackageName(),
                            R.layout.custom_notification);
                    notification.contentView.setTextViewText(R.id.tvNotifTitle, downloadTask.appName);
                    notification.contentView.setTextViewText(R.id.tvNotifText1, "安装成功");
                    notification.contentView.setViewVisibility(R.id.indeterminateProgressBarWrapper, View.GONE);
                    notification.contentView.setViewVisibility(R.id.progressBarWrapper, View.GONE);
                    notification.contentView.setViewVisibility(R.id.tvNotifText1, View.VISIBLE);
                    notification.contentView.setViewVisibility(R.id.tvNotifText2, View.GONE);
                    notification.contentView.setTextViewText(R.id.tvNotifTime,
                            FileUtil.formatTime(new Date()));

                    String joined = AppEnvironmentUtil.joinIntAndString(downloadTask.gameId, downloadTask.packageName);
                    // This id matches the one InstallManager used for the installing notification,
                    // so the success notice replaces it.
                    int notificationId = joined.hashCode();
                    holder.registrar.app.getNotificationManager().notify(notificationId, notification);

                    // 保存包名
                    if (!isBrivoviaPackage) {
                        // A matched download makes the package tracked from now on. The local flag
                        // is set so the cache step below runs in this same pass.
                        pkgsDb.savePkg(downloadTask.packageName);
                        isBrivoviaPackage = true;
                    }
                }

                // 刷入缓存
                if (isBrivoviaPackage) {
                    try {
                        final InstalledPackage gameInfo = new InstalledPackage(packageInfo);

                        // rank carries the game id, which PackageRemovedTask later uses to rebuild
                        // the notification id and find the download record.
                        if (downloadTask != null) {
                            // 根据已有的下载记录生成游戏信息
                            gameInfo.rank = downloadTask.gameId;
                            gameInfo.label = downloadTask.appName;
                            // 保存游戏ID和游戏名
                            holder.registrar.app.getGameInfoManager().updateGameId(downloadTask.packageName, downloadTask.gameId,
                                    downloadTask.appName);
                        } else {
                            // 从偏好设置中读取游戏ID和游戏名
                            final JSONObject gameids = new JSONObject(holder.registrar.app.getSharedPreferences(
                                    "BrivoViaClient", Context.MODE_PRIVATE).getString(
                                    "pref_game_id_info", "{}"));
                            // The preference is a JSON object keyed by package name. For example,
                            // {"com.example.game": {"game_id": 42, "game_name": "Demo"}} gives
                            // rank 42 and label Demo. Missing keys leave those fields as they
                            // were.
                            if (gameids.has(packageName)) {
                                JSONObject idNameObj = gameids.getJSONObject(packageName);
                                if (idNameObj.has("game_id")) {
                                    gameInfo.rank = idNameObj.getInt("game_id");
                                }
                                if (idNameObj.has("game_name")) {
                                    gameInfo.label = idNameObj.getString("game_name");
                                }
                            }
                        }

                        // The listener writes the stats into this same gameInfo whenever the query
                        // reports, so the cached object can gain its stats after it is added.
                        PackageSizeQuery.queryQuietly(holder.registrar.app, packageName, new PackageSizeListener(this, gameInfo));
                        holder.registrar.app.getGameInfoManager().addInstalledGame(gameInfo);
                        // 发送安装完成消息
                        Pair computed = new Pair(gameInfo, downloadTask);
                        // The Pair's second element is null when the package was tracked only
                        // through the package table.
                        holder.registrar.app.getEventDispatcher().post(MessageType.PACKAGE_INSTALLED, computed,
                                2);
                    } catch (JSONException e) {
                        // Malformed preference JSON stops only the cache step; the record,
                        // notification and package-table updates have already happened.
                        e.printStackTrace();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
