/*
 * Keeps two alarm chains for the "pref_receive_notifications" setting. The first is a repeating
 * broadcast to NotificationsBroadcast that is armed or cancelled in onCreate and again whenever
 * the setting-change message arrives. The second is one alarm per stored notice at its showTime.
 * Start commands run on a background thread through IntentActionTask. When a notice alarm comes
 * due, dispatchNotice posts the notice once and marks it as shown in notificationDao, so a later
 * call skips it.
 */
package cn.brivovia.gamemanager.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.database.NotificationDao;
import cn.brivovia.gamemanager.model.GameNotification;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.interest.InterestGameNotifier;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.network.NetworkUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.List;

/**
 * Polls the followed games' news now and then, shows each notice of notifications_tb at its time,
 * and passes the reminder alarms of followed games and gifts on to NotificationScheduler. The
 * notices follow the "receive notifications" setting.
 */
public class NotificationsPushService extends Service implements MessageListener {
    /**
     * Six hours in milliseconds: 6 × 3600 × 1000 = 21,600,000.
     */
    private static final long NOTICE_INTERVAL = 6 * 3600 * 1000L;

    BrivoViaClientApplication app;
    SharedPreferences prefs;
    NetworkType networkState;
    NotificationDao notificationDao;
    int pushSlotCount = 3;

    @Override
    public void onCreate() {
        super.onCreate();
        app = BrivoViaClientApplication.getInstance();
        prefs = app.getPrefs();
        networkState = NetworkUtil.getNetworkType(this);
        notificationDao = new NotificationDao(app.getDatabaseManager().getHelper());
        // Registering before the onMessage call below means a setting change made after creation
        // is also applied.
        app.getEventDispatcher().register(MessageType.SETTING_CONFIG_NOTIFICATIONS_RECEIVE, this);
        // onMessage does not read its argument, so passing null applies the current setting at
        // startup.
        onMessage(null);
    }

    /**
     * The setting was switched: on arms the notice alarm, off cancels it.
     */
    public void onMessage(PooledMessage message) {
        if (receivesNotices()) {
            startNoticeAlarm(this);
        } else {
            cancelNoticeAlarm(this);
        }
    }

    private boolean receivesNotices() {
        // A setting that was never saved counts as on.
        return prefs.getBoolean("pref_receive_notifications", true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is handled off the main thread; START_STICKY asks the system to restart the
        // service after it is killed.
        ThreadUtil.runInBackground(new IntentActionTask(this, intent));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static PendingIntent noticeAlarmIntent(Context context) {
        Intent intent = new Intent(context, NotificationsBroadcast.class);
        intent.setAction("cn.brivovia.gamemanager.notifications.push");
        // The fixed action and request code 0 give every call the same PendingIntent identity, so
        // cancelNoticeAlarm removes what startNoticeAlarm armed and a second start replaces the
        // first.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    void cancelNoticeAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(noticeAlarmIntent(context));
    }

    /**
     * The notice list is fetched now and then every NOTICE_INTERVAL.
     */
    void startNoticeAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first fetch fires at once. RTC does not wake the device, so a due fetch waits until
        // the device is awake.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), NOTICE_INTERVAL, noticeAlarmIntent(context));
    }

    /**
     * Arms an alarm for every unshown notice at its show time.
     */
    void rescheduleNotices() {
        List list = notificationDao.queryNotifications(0, null);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < list.size(); i++) {
            GameNotification notice = (GameNotification) list.get(i);
            Intent intent = new Intent(this, NotificationsBroadcast.class);
            intent.setAction("cn.brivovia.gamemanager.notifications.showNotification");
            // PendingIntent identity ignores extras, so the per-code type and the request code
            // notice.code keep each notice's alarm separate instead of replacing another's.
            intent.setType("Notices" + notice.code);
            intent.putExtra("notifictionsCode", notice.code);
            intent.putExtra("showType", 0);
            PendingIntent pi = PendingIntent.getBroadcast(this, notice.code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP wakes the device at showTime. AlarmManager fires an alarm whose time has
            // already passed right away.
            am.set(AlarmManager.RTC_WAKEUP, notice.showTime, pi);
        }
    }

    void scheduleNoticeFetch() {
        ThreadUtil.runInBackground(new RetryLoopTask(this));
    }

    /**
     * The notice list is the followed games' news: gifts, coming events and released packages.
     */
    boolean fetchNoticeList() {
        if (receivesNotices()) {
            InterestGameNotifier.getInstance().postInterestedGames(this);
        }
        // Always returns true, whether or not a post was made.
        return true;
    }

    /**
     * Shows a notice unless it was shown before or is outside its valid time.
     */
    void dispatchNotice(GameNotification notice) {
        long now = System.currentTimeMillis();
        // A bound of 0 means no limit. For example, with validStart 0 and validEnd 5000, a call at
        // now = 6000 returns without showing.
        if (!receivesNotices() || notice.status != 0 || (notice.validStart > 0 && now < notice.validStart)
                || (notice.validEnd > 0 && now > notice.validEnd)) {
            return;
        }
        Notification notification = NotificationHelper.showNotification(this, notice.type, notice.url, notice.title,
                notice.content, notice.code, 0, 0, 0, 0);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notice.code, notification);
        // Status 1 makes the status check above return early on any later call for the same code.
        notificationDao.updateStatus(notice.code, 1);
    }
}
