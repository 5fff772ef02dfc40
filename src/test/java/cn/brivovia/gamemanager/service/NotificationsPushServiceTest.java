package cn.brivovia.gamemanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.download2.GameNotification;
import cn.brivovia.gamemanager.install.InstallManagerTest;

/** A stored notice gets an alarm at its show time, and the alarm shows it once. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsPushServiceTest {

    @Test
    public void storedNoticeIsShownWhenItsAlarmGoesOff() throws Exception {
        final BrivoViaClientApplication app = InstallManagerTest.startedApp();
        app.getDownloadDbHelper().addNotification(new GameNotification(42, 1, "New season", "Starts today",
                System.currentTimeMillis() + 60000, "detail.html?id=42", 0, 0, 0, "", ""));

        // the push broadcast sent at client start
        new NotificationsBroadcast().onReceive(app, new Intent("cn.brivovia.gamemanager.notifications.push.start.service"));
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals("cn.brivovia.gamemanager.notifications.push", push.getAction());
        final NotificationsPushService service = Robolectric.buildService(NotificationsPushService.class, push)
                .create().startCommand(0, 1).get();

        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm[] notice = new ShadowAlarmManager.ScheduledAlarm[1];
        InstallManagerTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    Intent intent = shadowOf(alarm.operation).getSavedIntent();
                    if ("cn.brivovia.gamemanager.notifications.showNotification".equals(intent.getAction())) {
                        notice[0] = alarm;
                    }
                }
                return notice[0] != null;
            }
        });
        Intent shown = shadowOf(notice[0].operation).getSavedIntent();
        new NotificationsBroadcast().onReceive(app, shown);
        Robolectric.buildService(NotificationsPushService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 2);

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        InstallManagerTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getDownloadDbHelper().getNotification(42).status == 1;
            }
        });
        assertNotNull(shadowOf(nm).getNotification(42).contentIntent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
