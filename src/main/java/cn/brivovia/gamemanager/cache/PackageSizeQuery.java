package cn.brivovia.gamemanager.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Simple encapsulation for package size query.
 */
public class PackageSizeQuery {
    
    /**
     * Queries package size using reflection if possible.
     * 
     * @param context Application context.
     * @param packageName Package name.
     * @param observer Result callback to be used when the query is concluded.
     * @throws PackageManager.NameNotFoundException
     */
    public void queryPackageSize(final Context context, 
                                 final String packageName,
                                 final PackageSizeObserver observer) throws PackageManager.NameNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A null package name returns without calling the observer.
        if (packageName == null) return;

        final PackageManager packageManager = context.getPackageManager();

        try {
            //invoke hidden method getPackageSizeInfo with an IPackageStatsObserver callback
            Method getPackageSizeInfo = packageManager.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            SizeStatsObserver statsObserver = new SizeStatsObserver(this);
            statsObserver.observer = observer;
            getPackageSizeInfo.invoke(packageManager, packageName, statsObserver);
        }catch (Exception e) {
            //get the source apk file
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            File apkFile = new File(appInfo.publicSourceDir);
            //fall back to the apk file size as code size
            Long codeLength = Long.valueOf(apkFile.length());

            PackageStats stats = new PackageStats(packageName);
            stats.codeSize = codeLength;
            observer.onSizeComputed(stats, true);
            throw e;
        }
    }

    /**
     * Queries package size quietly.
     * 
     * @param context Application context.
     * @param packageName Package name.
     * @param observer Result callback to be used when the query is concluded.
     * @return Returns the newly created PackageSizeQuery object.
     */
    public static PackageSizeQuery queryQuietly(final Context context, 
                                                final String packageName,
                                                final PackageSizeObserver observer) {
        // Swallows every exception, so the observer may get the later result, the fallback result,
        // or nothing.
        final PackageSizeQuery query = new PackageSizeQuery();
        //catch the Exception to avoid a crash.
        try {
            query.queryPackageSize(context, packageName, observer);
        } catch (Exception ignored) {}
        return query;
    }
}
