/*
 * Orders game list items newest first, by a sort time taken from the download task, or from the
 * installed package when the item has no task.
 */
package cn.brivovia.gamemanager.page;

import android.os.Build;

import java.io.File;
import java.util.Comparator;

class ItemTimeComparator implements Comparator {

    final MyGamesPage page;

    ItemTimeComparator(MyGamesPage page) {
        this.page = page;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        GameListItem item1 = (GameListItem) lhs;
        GameListItem item2 = (GameListItem) rhs;

        return compareByTime(item1, item2);
    }

    public int compareByTime(GameListItem item1, GameListItem item2) {
        long sort1Time = getSortTime(item1);
        long sort2Time = getSortTime(item2);
        // Reversed ordering: a larger time sorts earlier, so 2000 comes before 1000.
        if (sort1Time > sort2Time) {
            return -1;
        } else if (sort1Time < sort2Time) {
            return 1;
        } else {
            return 0;
        }
    }

    private long getSortTime(GameListItem item) {
        if (item.downloadTask != null) {
            // Scaled by 1000 before it is compared with the package times, which are in
            // milliseconds.
            return item.downloadTask.timestamp * 1000L;
        } else {
            // PackageInfo.lastUpdateTime exists from API 9; older devices fall back to the APK
            // file's modification time.
            if (Build.VERSION.SDK_INT >= 9) {
                return item.installedApp.packageInfo.lastUpdateTime;
            } else {
                return new File(item.installedApp.packageInfo.applicationInfo.sourceDir).lastModified();
            }
        }
    }
}
