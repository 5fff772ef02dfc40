/*
 * Watches one game at a time through the two callbacks it receives as a LaunchMonitor registered
 * with AppLaunchService. onParamChanged picks the package and records its uid's byte count.
 * onReport, for that same package, takes the difference, stores a MonitorItem and shows a toast
 * whose click opens this app on the network monitor page. watchedPackage ties the two calls
 * together, so a report counts only after a matching onParamChanged.
 */
package cn.brivovia.gamemanager.modules;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.view.View;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.model.MonitorItem;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.page.PageId;
import cn.brivovia.gamemanager.service.AppLaunchService;
import cn.brivovia.gamemanager.service.LaunchMonitor;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ToastUtil;

/**
 * The network monitor: while an installed game is in the foreground, counts the bytes its uid
 * sends and receives, as WiFi or mobile traffic by the network at the time. When the game leaves
 * the foreground the run is stored for the network monitor page and shown in a toast. Off while
 * the setting pref_network_monitor is off.
 */
public class TrafficMonitor extends LaunchMonitor {

    private String watchedPackage;
    private int watchedUid;
    private long startBytes;

    public void start() {
        // Nothing here removes the watcher once it is added.
        AppLaunchService.addWatcher(this);
    }

    /**
     * Play time of one run, e.g. "1分15秒".
     */
    public static String formatPlayTime(long startTime, long endTime) {
        // Milliseconds become whole seconds; e.g. start 0 and end 75500 give 75 seconds, shown as
        // 1分15秒.
        return FileUtil.formatDuration((int) ((endTime - startTime) / 1000));
    }

    private static long uidBytes(int uid) {
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        // When per-uid counts are unsupported, both the start and end readings are 0, so the run
        // is stored as 0 bytes.
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
            return 0;
        }
        // Received and sent bytes are summed; e.g. 3000 in and 1000 out count as 4000.
        return rx + tx;
    }

    @Override
    public void onParamChanged(String packageName, String data) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        // Cleared first, so any early return leaves nothing watched and a later onReport is
        // ignored.
        watchedPackage = null;
        // The preference defaults to true, so monitoring stays on until it is switched off; only
        // games the game info manager knows as installed are watched.
        if (packageName == null || !app.getPrefs().getBoolean("pref_network_monitor", true)
                || app.getGameInfoManager().getInstalledGame(packageName) == null) {
            return;
        }
        try {
            // TrafficStats counts by uid rather than by package, so the uid is looked up here.
            watchedUid = app.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        watchedPackage = packageName;
        // The uid counters keep growing, so this is the baseline, and only the difference taken in
        // onReport matters.
        startBytes = uidBytes(watchedUid);
    }

    @Override
    public void onReport(String packageName, long start, long end) {
        if (packageName == null || !packageName.equals(watchedPackage)) {
            return;
        }
        // Cleared before the work, so a second report for the same run is ignored.
        watchedPackage = null;
        final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        // A reading below the baseline is stored as 0; e.g. start 5000 and end 3000 give 0 rather
        // than -2000.
        long used = Math.max(uidBytes(watchedUid) - startBytes, 0);
        // The network at report time takes all the bytes, even if the network changed during the
        // run; e.g. 4000 bytes on WiFi give wifi 4000 and gprs 0.
        boolean wifi = app.getNetworkType() == NetworkType.WIFI;
        MonitorItem item = new MonitorItem(packageName, wifi ? used : 0, wifi ? 0 : used, start, end);
        app.getDatabaseManager().addNetworkMonitorApp(item);
        String name = packageName;
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(packageName, 0);
            // If the lookup fails, the toast falls back to the package name.
            name = String.valueOf(info.loadLabel(app.getPackageManager()));
        } catch (PackageManager.NameNotFoundException e) {
        }
        ToastUtil.showNetworkMonitorToast(name, FileUtil.formatSize(item.wifi), FileUtil.formatSize(item.gprs),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Context context = v.getContext();
                        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        if (launch != null) {
                            // Starting an activity from a context that is not an activity needs
                            // this flag, and a view's context need not be one.
                            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(launch);
                        }
                        // Posted whether or not a launch intent was found, asking the app to
                        // switch to the network monitor page.
                        app.getEventDispatcher().post(MessageType.SWITCH_PAGE,
                                new Pair(PageId.PAGE_ID_NETWORK_MONITOR, null), 3);
                    }
                });
    }
}
