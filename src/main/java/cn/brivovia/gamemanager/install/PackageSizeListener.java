/*
 * Receives the size result for a newly installed game and stores the PackageStats on its
 * InstalledPackage. The stats are stored whether or not succeeded is true.
 */
package cn.brivovia.gamemanager.install;

import android.content.pm.PackageStats;

import cn.brivovia.gamemanager.cache.PackageSizeObserver;
import cn.brivovia.gamemanager.model.InstalledPackage;

class PackageSizeListener implements PackageSizeObserver {
    final PackageInstalledTask installTask;
    final InstalledPackage gameInfo;

    PackageSizeListener(PackageInstalledTask task, InstalledPackage gameInfo) {
        this.installTask = task;
        this.gameInfo = gameInfo;
    }

    @Override
    public void onSizeComputed(PackageStats packageStats, boolean succeeded) {
        this.gameInfo.stats = packageStats;
    }
}
