/*
 * Runs after a package install finishes. When the event's second element is a DownloadTask and the
 * "auto_delete_pkg" preference is on (it defaults to true), the task is passed to the manager's
 * deleteRecords, the user is told the freed size and a stat is recorded. An install-success stat
 * is reported either way, and the game info manager is flagged for refresh and reload when the
 * main screen is ready.
 */
package cn.brivovia.gamemanager.install;

import android.content.Context;

import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 安装完成后,自动删除安装包
 */
class AutoDeletePackageTask implements Runnable {
    final Pair event;
    final InstallManager manager;

    AutoDeletePackageTask(InstallManager manager_, Pair event_) {
        this.manager = manager_;
        this.event = event_;
    }

    @Override
    public void run() {
        // An event with no second element skips deletion and the success stat, but still reaches
        // the refresh flags below.
        if (event.second != null) {
            DownloadTask pkg = (DownloadTask) event.second;
            // 安装成功后判断是否自动删除安装文件
            if (manager.app.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE).getBoolean(
                    "auto_delete_pkg", true)) {
                // deleteRecords takes a list, so the single task is wrapped in a one-element list.
                List<DownloadTask> list = new ArrayList<DownloadTask>();
                list.add(pkg);
                manager.deleteRecords(list);
                manager.app.showLongToastOnUi("已删除" + pkg.appName + "安装包，节省" + FileUtil.formatSize(pkg.fileLength)
                        + "空间，可在设置中关闭自动删除。");
                manager.statistics.addStat("btn_deleteapk`zdsc`" + pkg.gameId + "`");
            }
            manager.app.getStatsReporter().addStat("installsuccess`" + pkg.gameId + "``");
        }
        if (MainActivity.ready) {
            manager.app.getGameInfoManager().setNeedRefresh(true);
            manager.app.getGameInfoManager().setNeedReload(true);
        }
    }
}
