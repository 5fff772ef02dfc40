/*
 * Cleans up after a package is removed. It drops the game from the installed cache, and when the
 * activity is ready it tells the UI and cancels the game's notification. It always clears the
 * extracted-data flag. Unless pref_uninstall_auto_delete_pkg is turned off, it also asks
 * InstallManager over the bus to delete the game's download record.
 */
package cn.brivovia.gamemanager.install;

import android.content.Context;
import android.content.SharedPreferences;

import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

import java.util.ArrayList;

class PackageRemovedTask implements Runnable {
    final ComponentHolder holder;
    final String packageName;

    PackageRemovedTask(ComponentHolder holder, String packageName) {
        this.holder = holder;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        // 清除缓存
        InstalledPackage gi = holder.registrar.app.getGameInfoManager().removeInstalledGame(packageName);
        // A package that was not in the cache gets no UI message, no notification cancel and no
        // record deletion; only the flag below is cleared.
        if (gi != null) {
            if (MainActivity.ready) {
                // 实时通知UI卸载信息
                holder.registrar.app.getEventDispatcher().post(MessageType.PACKAGE_UNINSTALLED, gi, 2);
                // 清除通知
                String joined = AppEnvironmentUtil.joinIntAndString(gi.rank, gi.packageInfo.packageName);
                // rank holds the game id stored by PackageInstalledTask, so this rebuilds the id
                // the install notifications used.
                int notificationId = joined.hashCode();
                holder.registrar.app.getNotificationManager().cancel(notificationId);
            }
        }

        // 清除数据释放标志
        SharedPreferences prefs = holder.registrar.app.getSharedPreferences("BrivoViaClient",
                Context.MODE_PRIVATE);
        String key = "pref_extracted_data_package_" + packageName;
        prefs.edit().remove(key).commit();

        // "Delete package on uninstall": the game's download record and APK go too.
        if (gi != null && prefs.getBoolean("pref_uninstall_auto_delete_pkg", true)) {
            DownloadTask task = holder.registrar.app.getDatabaseManager().getDownloadDao().getTask(gi.rank, packageName);
            if (task != null) {
                // A one-item list, as the single-record delete sends, so the pages drop the game's cell.
                ArrayList records = new ArrayList();
                records.add(task);
                holder.registrar.app.getEventDispatcher().post(MessageType.DELETE_DOWNLOAD_RECORDS, records, 3);
            }
        }
    }
}
