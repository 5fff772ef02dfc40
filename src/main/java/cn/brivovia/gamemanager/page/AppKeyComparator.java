package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.model.AppInfo;

import java.util.Comparator;

class AppKeyComparator implements Comparator {

    final DownloadedPkgsPage page;

    public AppKeyComparator(DownloadedPkgsPage pkgsPage) {
        this.page = pkgsPage;
    }

    public int compareByKey(AppInfo lhs, AppInfo rhs) {
        // Sorting is plain String order on sortKey, so one-character header keys sort next to the
        // app keys they share a prefix with.
        return lhs.sortKey.compareTo(rhs.sortKey);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByKey((AppInfo) lhs, (AppInfo) rhs);
    }

}
