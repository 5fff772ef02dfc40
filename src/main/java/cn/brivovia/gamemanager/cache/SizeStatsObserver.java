/*
 * Binder callback handed to getPackageSizeInfo. It forwards the result to the observer field,
 * which is set after construction, and drops the result when that field is null.
 */
package cn.brivovia.gamemanager.cache;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

/**
 * AIDL implementation for package size postback.
 * 用来保存传递给getPackageSizeInfo方法的回调对象。
 */
public class SizeStatsObserver extends IPackageStatsObserver.Stub {
    final PackageSizeQuery owner;
    public PackageSizeObserver observer;
    
    public SizeStatsObserver(PackageSizeQuery owner) {
        this.owner = owner;
    }
    
    @Override
    public void onGetStatsCompleted(PackageStats stats, boolean success) {
        if (observer != null) {
            observer.onSizeComputed(stats, success);
        }
    }
}
