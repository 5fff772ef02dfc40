/*
 * Reports device memory in megabytes and kills the background processes of other apps. Total
 * memory is read once from /proc/meminfo at construction and cached. Available memory is queried
 * from ActivityManager on each call, and used memory is the difference between the two. Killing
 * skips this app's own package and a fixed ignore list.
 */
package cn.brivovia.gamemanager.util;

import android.app.ActivityManager;
import android.content.Context;

import cn.brivovia.gamemanager.log.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class MemoryManager {

    /**
     * Only the keys matter here: every value is null and lookups use containsKey.
     */
    private static final HashMap IGNORED_PACKAGES = new HashMap();
    static {
        IGNORED_PACKAGES.put("com.tencent.mobileqq", null);
        IGNORED_PACKAGES.put("com.tencent.android.qqdownloader", null);
        IGNORED_PACKAGES.put("com.tencent.minihd.qq", null);
        IGNORED_PACKAGES.put("com.tencent.hd.qq", null);
        IGNORED_PACKAGES.put("com.tencent.mm", null); // 微信
    }
    private Context context;
    private long totalMemory;

    public MemoryManager(Context context) {
        this.context = context;
        this.totalMemory = readTotalMemory();
    }

    /**
     * Parses the first line of /proc/meminfo as label, kB value and unit. For example, "MemTotal:
     * 2048000 kB" gives 2048000 * 1024 bytes, then 2000 MB. An IOException leaves the result at 0.
     */
    private long readTotalMemory() {
        long totalMemory = 0;

        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            String[] arrayOfString = br.readLine().split("\\s+");
            int i = arrayOfString.length;
            for (int st = 0; st < i; ++st) {
                Logger.debug(arrayOfString[st] + "\t");
            }

            // Multiplying by 1024L makes the product a long, so large kB values don't overflow
            // int.
            totalMemory = Integer.valueOf(arrayOfString[1]).intValue() * 1024L;
            br.close();
        } catch (IOException e) {
            ;
        }

        return totalMemory / 1024 / 1024;
    }

    public long getAvailableMemory() {
        ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Converts bytes to megabytes by integer division, matching the unit used by
        // getTotalMemory.
        return mi.availMem / 1024L / 1024L;
    }

    public long getTotalMemory() {
        return this.totalMemory;
    }

    public long getUsedMemory() {
        // If the total read failed, the cached total is 0 and this result is negative.
        return this.getTotalMemory() - this.getAvailableMemory();
    }

    public void killBackgroundProcesses() {
        ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        List procs = am.getRunningAppProcesses();

        if (procs != null) {
            for (int i = 0; i < procs.size(); ++i) {
                ActivityManager.RunningAppProcessInfo proc = (ActivityManager.RunningAppProcessInfo) procs.get(i);
                String[] pkgs = proc.pkgList;
                // Importance values above 300 count as background; processes at or below 300 are
                // left alone.
                if (proc.importance > 300) { // 后台程序
                    for (int j = 0; j < pkgs.length; ++j) {
                        if (!this.context.getPackageName().equals(pkgs[j])) {
                            // Ignored packages are skipped, and a kill call that throws for one
                            // package is swallowed so the loop continues with the rest.
                            if (IGNORED_PACKAGES.containsKey(pkgs[j])) continue;
                            try {
                                am.killBackgroundProcesses(pkgs[j]);
                            } catch (Exception ex) {
                                ;
                            }
                        }
                    }
                }
            }
        }
    }

}
