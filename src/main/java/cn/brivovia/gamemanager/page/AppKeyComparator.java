package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.model.AppInfo;

import java.util.Comparator;

class AppKeyComparator implements Comparator {

    final DownloadedPkgsPage page;

    public AppKeyComparator(DownloadedPkgsPage pkgsPage) {
        this.page = pkgsPage;
    }

    public int compareByKey(AppInfo lhs, AppInfo rhs) {
        // Sorting is plain String order on note, so one-character header notes sort next to the
        // app notes they share a prefix with.
        return lhs.note.compareTo(rhs.note);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByKey((AppInfo) lhs, (AppInfo) rhs);
    }

}
