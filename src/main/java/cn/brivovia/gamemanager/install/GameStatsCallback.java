/*
 * Size-query callback that stores the returned PackageStats on the one InstalledPackage it was
 * created for, whether or not the query succeeded. The manager reference is kept but not read
 * here.
 */
package cn.brivovia.gamemanager.install;

import android.content.pm.PackageStats;

import cn.brivovia.gamemanager.cache.PackageSizeObserver;
import cn.brivovia.gamemanager.model.InstalledPackage;

class GameStatsCallback implements PackageSizeObserver {
    final GameInfoManager manager;
    final InstalledPackage game;

    GameStatsCallback(GameInfoManager manager, InstalledPackage game) {
        this.manager = manager;
        this.game = game;
    }

    @Override
    public void onSizeComputed(PackageStats packageStats, boolean succeeded) {
        game.stats = packageStats;
    }
}
