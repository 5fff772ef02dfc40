/*
 * Keeps a static list of service classes and a repeating wake-up alarm that starts this service
 * every 30 seconds, counting from the moment scheduleAlarm runs. Each start passes the intent to a
 * ServiceCheckTask on a background thread.
 */
package cn.brivovia.gamemanager.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Watchdog: on its alarm, every INTERVAL, it starts every registered service that is not running.
 */
public class CheckService extends Service {
    public static String actionName = "cn.brivovia.gamemanager.service.CHECK_SERVICES";
    /**
     * registerClass skips a class already in the list.
     */
    public static List<Class<?>> registeredClasses = new ArrayList<Class<?>>();
    private static final long INTERVAL = 30 * 1000L;

    public static void registerClass(Class<?> cls) {
        if (!registeredClasses.contains(cls)) {
            registeredClasses.add(cls);
        }
    }

    public static void scheduleAlarm(Context context) {
        Intent intent = new Intent(context, CheckService.class);
        intent.setAction(actionName);
        // The same request code, target and action yield one PendingIntent, so a second
        // scheduleAlarm call replaces the existing alarm rather than adding another.
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pi);
    }

    public static boolean isServiceRunning(Context context, String className) {
        return FileUtil.isServiceRunning(context, className);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ThreadUtil.runInBackground(new ServiceCheckTask(this, intent, this));
        // If the process is killed the service is not recreated; the next alarm starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
