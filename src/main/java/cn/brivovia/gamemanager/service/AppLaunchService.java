/*
 * Polls the top running task every two seconds on a Handler made in onCreate, and acts only when
 * the foreground package changes. On each change, every watcher first gets a report for the
 * package that left, with the span it was on top. It then hears the package that arrived and the
 * class of its top activity. The watcher list is static and guarded by its own lock, while
 * currentPackage and currentStart are changed only by the poll.
 */
package cn.brivovia.gamemanager.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches which app is in the foreground and tells the watchers when it changes. Kept alive by
 * CheckService.
 */
public class AppLaunchService extends Service {
    private static final long INTERVAL = 2000L;
    /**
     * Static, so watchers can register before the service starts; a watcher already in the list,
     * by equals, is not added again.
     */
    private static final List<LaunchMonitor> watchers = new ArrayList<LaunchMonitor>();

    private Handler handler;
    private String currentPackage;
    private long currentStart;

    public static void addWatcher(LaunchMonitor watcher) {
        synchronized (watchers) {
            if (!watchers.contains(watcher)) {
                watchers.add(watcher);
            }
        }
    }

    private final Runnable poll = new Runnable() {
        public void run() {
            checkForeground();
            // Reschedules itself after each check; removing the pending run in onDestroy ends the
            // loop.
            handler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        handler.post(poll);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(poll);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    void checkForeground() {
        ComponentName top = null;
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && tasks.size() > 0) {
                top = tasks.get(0).topActivity;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String packageName = top != null ? top.getPackageName() : null;
        // Null-safe comparison: no change, including null to null, means no callbacks, and
        // currentStart keeps its value.
        if (packageName == null ? currentPackage == null : packageName.equals(currentPackage)) {
            return;
        }
        long now = System.currentTimeMillis();
        List<LaunchMonitor> list;
        synchronized (watchers) {
            // Copied under the lock so callbacks run without holding it and a watcher can register
            // during them.
            list = new ArrayList<LaunchMonitor>(watchers);
        }
        for (int i = 0; i < list.size(); i++) {
            LaunchMonitor watcher = list.get(i);
            try {
                // Example: a game on top from 10000 to 70000 ms gets onReport(game, 10000, 70000)
                // when another app takes over, unless the watcher called disable(). A throwing
                // watcher is logged and the others still run.
                if (currentPackage != null && watcher.reports) {
                    watcher.onReport(currentPackage, currentStart, now);
                }
                if (packageName != null) {
                    watcher.onParamChanged(packageName, top.getClassName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentPackage = packageName;
        currentStart = now;
    }
}
