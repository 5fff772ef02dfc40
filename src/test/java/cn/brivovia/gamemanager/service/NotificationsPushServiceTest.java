/*
 * Tests for the notification push service. A stored notice is scheduled with an alarm, and firing
 * that alarm by hand shows it and sets the notice's stored status to 1. The "follow" helper
 * follows a game through the bridge's followApp prompt. It first clears InterestGameNotifier's
 * static instance, then moves the last poll time three hours back. The notices built for that
 * followed game are checked, and so is the fact that the released-package notice is not repeated
 * on a second poll. Notices dispatched directly each keep the target location of their own page.
 */
package cn.brivovia.gamemanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridgeTest;
import cn.brivovia.gamemanager.model.GameNotification;
import cn.brivovia.gamemanager.install.InstallManagerTest;
import cn.brivovia.gamemanager.interest.InterestGameNotifier;

/** A stored notice gets an alarm at its show time, and the alarm shows it once. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsPushServiceTest {

    @Test
    public void storedNoticeIsShownWhenItsAlarmGoesOff() throws Exception {
        final BrivoViaClientApplication app = InstallManagerTest.startedApp();
        // The notice has id 42 and a show time one minute ahead, so it needs an alarm rather than
        // an immediate post.
        app.getDatabaseManager().addNotification(new GameNotification(42, 1, "New season", "Starts today",
                System.currentTimeMillis() + 60000, "detail.html?id=42", 0, 0, 0, "", ""));

        // the push broadcast sent at client start
        new NotificationsBroadcast().onReceive(app, new Intent("cn.brivovia.gamemanager.notifications.push.start.service"));
        // The broadcast's only visible effect is that it starts the push service with the ".push"
        // action.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals("cn.brivovia.gamemanager.notifications.push", push.getAction());
        final NotificationsPushService service = Robolectric.buildService(NotificationsPushService.class, push)
                .create().startCommand(0, 1).get();

        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A one-element array lets the anonymous Callable store the alarm it finds.
        final ShadowAlarmManager.ScheduledAlarm[] notice = new ShadowAlarmManager.ScheduledAlarm[1];
        InstallManagerTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Every scheduled alarm is scanned, and the one whose PendingIntent carries the
                // showNotification action is kept. If several match, the last one wins.
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    Intent intent = shadowOf(alarm.operation).getSavedIntent();
                    if ("cn.brivovia.gamemanager.notifications.showNotification".equals(intent.getAction())) {
                        notice[0] = alarm;
                    }
                }
                return notice[0] != null;
            }
        });
        // The test does not wait a minute. It passes the alarm's saved intent to the receiver
        // directly and then runs the service start that the receiver requests, with startId 2.
        Intent shown = shadowOf(notice[0].operation).getSavedIntent();
        new NotificationsBroadcast().onReceive(app, shown);
        Robolectric.buildService(NotificationsPushService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 2);

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        InstallManagerTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A stored status of 1 is the marker that the notice has been shown.
                return app.getDatabaseManager().getNotification(42).status == 1;
            }
        });
        // The posted notification uses the notice id 42 as its id and carries a content intent.
        assertNotNull(shadowOf(nm).getNotification(42).contentIntent);
        // Main-looper tasks left over from showing the notice are run before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Rule
    public final ExternalResource store = Screens.store();

    /** A game followed from a web page, with the last poll of the followed games' news three hours ago. */
    public static void follow(final BrivoViaClientApplication app, int gameId, String pkg, String name) throws Exception {
        // the notifier of an earlier test's process
        Field instance = InterestGameNotifier.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The call goes through the bridge's prompt path with "followApp" and a callbackId, the
        // way a page's script would send it.
        BrivoViaClientJSBridgeTest.prompt(new BrowserTab(app), "BrivoViaClient", "followApp", new JSONObject()
                .put("gameId", gameId).put("packageName", pkg).put("gameName", name).put("callbackId", "cb1"));
        InstallManagerTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return InterestGameNotifier.getInstance().getInterestedGames().size() == 1;
            }
        });
        app.getPrefs().edit().putLong("pre_key_last_post_interested_game_time", System.currentTimeMillis() - 3 * 3600000L).commit();
    }

    @Test
    public void followedGamesNewGiftAndReleasedPackageBecomeNotices() throws Exception {
        final BrivoViaClientApplication app = InstallManagerTest.startedApp();
        // the poll before was before the game's gift opened and its package came out
        follow(app, 1001, "cn.example.starminer", "星际矿工");

        // The service is only created and never started. fetchNoticeList is called directly, and
        // the notices are checked right after it returns.
        NotificationsPushService service = Robolectric.buildService(NotificationsPushService.class).create().get();
        service.fetchNoticeList();

        // The gift notice is looked up by the id that the notifier builds from (1001, 2, 1). Its
        // intent must open the gift-detail page for game 1001.
        Notification notice = shadowOf(app.getNotificationManager())
                .getNotification(InterestGameNotifier.getInstance().buildNotificationId(1001, 2, 1));
        assertNotNull(notice);
        assertEquals("giftDetail.html?sceneId=5003&gameId=1001",
                shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("notifications_targert_location"));
        // The released-package notice uses the id built from (1001, 3, 0).
        int released = InterestGameNotifier.getInstance().buildNotificationId(1001, 3, 0);
        assertNotNull(shadowOf(app.getNotificationManager()).getNotification(released));

        // the package's notice comes once, also when the news are asked for since the same time again
        app.getNotificationManager().cancelAll();
        app.getPrefs().edit().putLong("pre_key_last_post_interested_game_time", System.currentTimeMillis() - 3 * 3600000L).commit();
        service.fetchNoticeList();
        // After cancelAll and the same three-hour rewind, the second poll posts no
        // released-package notice again.
        assertNull(shadowOf(app.getNotificationManager()).getNotification(released));
    }

    @Test
    public void eachShownNoticeOpensItsOwnPage() throws Exception {
        BrivoViaClientApplication app = InstallManagerTest.startedApp();
        NotificationsPushService service = Robolectric.buildService(NotificationsPushService.class).create().get();
        // Both notices are dispatched directly with show time 0, so no alarm is involved.
        service.dispatchNotice(new GameNotification(42, 1, "A", "a", 0, "detail.html?id=42", 0, 0, 0, "", ""));
        service.dispatchNotice(new GameNotification(43, 1, "B", "b", 0, "detail.html?id=43", 0, 0, 0, "", ""));

        // Each posted notification is found by its own notice id and must carry its own page in
        // the "notifications_targert_location" extra.
        for (int code = 42; code <= 43; code++) {
            Notification notice = shadowOf(app.getNotificationManager()).getNotification(code);
            assertEquals("detail.html?id=" + code,
                    shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("notifications_targert_location"));
        }
    }
}
