/*
 * Orders PackageInfo objects by package name with String.compareTo, giving AppInfoUtil a stable
 * sorted list for its name fingerprint.
 */
package cn.brivovia.gamemanager.util;

import android.content.pm.PackageInfo;

import java.util.Comparator;

class PackageNameComparator implements Comparator {
    final AppInfoUtil owner;

    PackageNameComparator(AppInfoUtil owner) {
        this.owner = owner;
    }

    public int compare(Object object1, Object object2) {
        // Casts raw Objects, so the list being sorted must hold only PackageInfo.
        return this.comparePackageName((PackageInfo) object1, (PackageInfo) object2);
    }

    public int comparePackageName(PackageInfo appInfo1, PackageInfo appInfo2) {
        return appInfo1.packageName.compareTo(appInfo2.packageName);
    }
}
