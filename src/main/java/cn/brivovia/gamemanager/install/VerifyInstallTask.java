/*
 * Compares the installed package's public source path with the task's apkPath through isSameValue
 * and opens the APK file only when they match; a mismatch does nothing.
 */
package cn.brivovia.gamemanager.install;

import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;

/**
 * 安装包校验
 */
class VerifyInstallTask implements Runnable {
    final DownloadTask pkg;
    final InstalledPackage apkInfo;
    final InstallManager manager;

    VerifyInstallTask(InstallManager manager_, InstalledPackage apkInfo_, DownloadTask pkg_) {
        super();
        this.manager = manager_;
        this.apkInfo = apkInfo_;
        this.pkg = pkg_;
    }

    @Override
    public void run() {
        // This is the same comparison as in InstallCheckTask, but here a match opens the file
        // instead of starting a silent install.
        boolean isValid = manager.isSameValue(apkInfo.packageInfo.applicationInfo.publicSourceDir, pkg.apkPath);
        if (isValid) {
            manager.openApkFile(pkg);
        }
    }
}
