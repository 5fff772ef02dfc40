package cn.brivovia.gamemanager.cache;

import android.content.pm.PackageStats;

/**
 * Represents the interface used for postback from PackageSizeQuery.
 * 接口。 来自package的文件大小的计算结果的回调。
 */
public interface PackageSizeObserver {

    /**
     * Called accordingly when a package's size is measured.
     * @param stats Size statistics of a package.
     * @param success Indicates whether the measurement is successful.
     */
    public void onSizeComputed(PackageStats stats, boolean success);
}
