/*
 * Checks a downloaded APK before a silent install. It announces the silent install when the main
 * screen is ready and shows a checking message under the notification id derived from game id and
 * package name. It then compares apkInfo's public source path with the task's apkPath through
 * isSameValue. A match starts the silent install; otherwise the manager clears the install state,
 * or, without a ready main screen, the notification is cancelled and the download record reset.
 */
package cn.brivovia.gamemanager.install;

import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

/**
 * 检测安装包是否有效,安装
 */
class InstallCheckTask implements Runnable {
    final InstalledPackage apkInfo;
    final DownloadTask pkg;
    final InstallManager manager;

    InstallCheckTask(InstallManager manager_, DownloadTask pkg_, InstalledPackage apkInfo_) {
        this.manager = manager_;
        this.pkg = pkg_;
        this.apkInfo = apkInfo_;
    }

    @Override
    public void run() {
        if (MainActivity.ready) {
            this.manager.eventBus.post(MessageType.PACKAGE_START_SILENT_INSTALL, pkg, 1);
        }

        // showExtractFailure is used here to show a progress message; its id matches the one
        // cancelled below.
        manager.showExtractFailure(this.pkg.appName + " 正在检查安装包", this.pkg.appName,
                "正在检查安装包...", AppEnvironmentUtil.joinIntAndString(this.pkg.gameId, this.pkg.packageName)
                        .hashCode());

        boolean isValid = manager.isSameValue(apkInfo.packageInfo.applicationInfo.publicSourceDir, pkg.apkPath);
        if (isValid) {
            manager.startSilentInstall(pkg);
        } else {
            if (MainActivity.ready) {
                this.manager.clearInstallState(this.pkg, false, isValid);
            } else {
                this.manager.app.getNotificationManager().cancel(
                        AppEnvironmentUtil.joinIntAndString(this.pkg.gameId, this.pkg.packageName).hashCode());
                this.manager.downloadDb.updateDownloadProgress(this.pkg.gameId, this.pkg.packageName, -1L, -1L, 3);
            }
        }
    }
}
