/*
 * Offers two static helpers over PackageManager. One tells whether a package version still needs
 * installing. The other builds an AppInfo from an APK file on disk, with the label and icon read
 * from the archive itself and the installed state compared by exact version code.
 */
package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.brivovia.gamemanager.model.AppInfo;

import java.io.File;

/**
 * Reads name, version and icon out of APK files, and compares a package version with the one
 * installed.
 */
public class AppIconLoader {

    /**
     * The device holds no copy of the package at that version or newer, so it can be offered.
     */
    public static final int VERSION_MATCH = 0;
    /**
     * The same or a newer version is installed.
     */
    public static final int VERSION_INSTALLED = 1;

    public static int checkVersionMatch(PackageManager pm, String packageName, int versionCode) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            // For example, with 12 installed, asking for 10 or 12 gives VERSION_INSTALLED, while 9
            // installed gives VERSION_MATCH.
            return info.versionCode >= versionCode ? VERSION_INSTALLED : VERSION_MATCH;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed can always be offered.
            return VERSION_MATCH;
        }
    }

    /**
     * The APK's facts in an AppInfo, with state 1 when that very version is installed (also in
     * enabled). Null when the file is not a readable APK.
     */
    public static AppInfo loadApkInfo(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        AppInfo app = new AppInfo();
        if (appInfo != null) {
            // Pointing both source paths at the archive makes loadLabel and loadIcon read
            // resources from the file rather than from an installed copy.
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            app.label = String.valueOf(appInfo.loadLabel(pm));
            app.icon = appInfo.loadIcon(pm);
        } else {
            // Without application info, the package name stands in as the label and no icon is
            // set.
            app.label = info.packageName;
        }
        app.packageName = info.packageName;
        app.versionName = info.versionName;
        app.versionCode = info.versionCode;
        try {
            // The check is exact equality, so an installed newer version leaves enabled false and
            // state 0.
            app.enabled = pm.getPackageInfo(info.packageName, 0).versionCode == info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            app.enabled = false;
        }
        app.state = app.enabled ? 1 : 0;
        app.fileLength = new File(apkPath).length();
        app.apkPath = apkPath;
        return app;
    }
}
