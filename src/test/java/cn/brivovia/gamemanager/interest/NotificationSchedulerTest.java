/*
 * Exercises NotificationScheduler along the path the push service takes. A gift record is inserted
 * or deleted through GiftDataManager, the test waits for the broadcast that change produces, and
 * hands that intent to handleNotificationIntent. That call schedules or drops an AlarmManager
 * alarm whose intent carries the reminder id. The test then stands in for the alarm by calling
 * notifyById with that id, and checks the posted notification, the reminder row left in
 * GameNotificationDao and the alarms still pending. Event reminders come from
 * InterestGameNotifier.postInterestedGames for a followed game and are read back by target id and
 * type.
 */
package cn.brivovia.gamemanager.interest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.database.GameNotificationDao;
import cn.brivovia.gamemanager.install.InstallManagerTest;
import cn.brivovia.gamemanager.model.BookGift;
import cn.brivovia.gamemanager.model.NetGameNotification;
import cn.brivovia.gamemanager.gift.GiftDataManager;
import cn.brivovia.gamemanager.service.NotificationsPushServiceTest;

/**
 * Booking a followed game's gift schedules a reminder that shows a notification at gift time; a
 * followed game's coming event gets reminders whose info is fetched before they show.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {
    /**
     * Broadcasts with GIFT_ACTION are what handleNotificationIntent consumes; alarms with
     * SHOW_ACTION are the ones whose firing shows a notification, so showAlarm ignores every other
     * alarm, such as the info fetch.
     */
    private static final String GIFT_ACTION = "cn.brivovia.gamemanager.notifications.showNetGameGift";
    private static final String SHOW_ACTION = "cn.brivovia.gamemanager.notifications.showNotification";

    @Rule
    public final ExternalResource store = Screens.store();

    private BrivoViaClientApplication app;
    private NotificationScheduler scheduler;
    private ShadowAlarmManager alarms;
    /**
     * One hour (3600000 ms) ahead, so the reminder lies in the future; the booked-gift test
     * expects this exact value as the alarm's trigger time.
     */
    private long giftTime;

    @Before
    public void setUp() throws Exception {
        app = InstallManagerTest.startedApp();
        // the scheduler of an earlier test's process
        Field instance = NotificationScheduler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The null receiver is allowed because the field is static; writing null makes the next
        // getInstance build a scheduler for this app.
        instance.set(null, null);
        scheduler = NotificationScheduler.getInstance(app);
        // The shadow lists alarms without firing them, so tests inspect trigger times and intents
        // and fire nothing themselves.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        giftTime = System.currentTimeMillis() + 3600000L;
    }

    /** The broadcast the install manager sends for a gift data event, as the push service receives it. */
    private Intent awaitGiftBroadcast(int type) throws Exception {
        // Polls for up to ten seconds. Each round rescans every broadcast sent so far, so the
        // first match in send order wins. Idling the main looper lets posted work run, and the
        // short sleep gives background threads time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent) {
                // The type filter matters after a booking: the cancel test waits for type 1 while
                // the earlier type 0 broadcast is still in the list. The -1 default means an
                // intent without the extra never matches.
                if (GIFT_ACTION.equals(intent.getAction()) && intent.getIntExtra("NotificationType", -1) == type) {
                    return intent;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no gift broadcast of type " + type);
    }

    /**
     * Returns the first show alarm or null; the tests use null to prove that no show reminder is
     * still due.
     */
    private ShadowAlarmManager.ScheduledAlarm showAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (SHOW_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private void bookGift() throws Exception {
        // 5001 and 101 reappear as sceneId and gameId in the detail link checked later, and 5001
        // is also the key used to delete the record and to look up its reminder.
        BookGift gift = new BookGift(0, 5001L, 101, "com.example.game", "Gift", "summary", "", "", 1, giftTime);
        assertTrue(GiftDataManager.getInstance().insertRecord(gift) > 0);
        // An insert is followed by a type 0 broadcast; passing it on is what creates the reminder
        // row and its alarm.
        scheduler.handleNotificationIntent(awaitGiftBroadcast(0));
    }

    @Test
    public void bookedGiftReminderFiresNotification() throws Exception {
        bookGift();
        ShadowAlarmManager.ScheduledAlarm alarm = showAlarm();
        assertNotNull(alarm);
        // The gift time is passed through unchanged as the alarm's trigger time.
        assertEquals(giftTime, alarm.getTriggerAtMs());

        // The alarm's intent, as the push service hands it on
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(1, fired.getIntExtra("showType", 0));
        int id = fired.getIntExtra("_id", 0);
        // The alarm is not fired; notifyById is called with the id the alarm's intent carries, as
        // the push service would do.
        scheduler.notifyById(id);

        Notification notification = shadowOf(app.getNotificationManager()).getNotification(id);
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("giftDetail.html?sceneId=5001&gameId=101", open.getStringExtra("notifications_targert_location"));
        // Shown once: the reminder is gone and no other one is due
        assertNull(app.getDatabaseManager().getGameNotificationDao().getNotification(id));
        assertNull(showAlarm());
    }

    @Test
    public void cancelledBookingDropsItsReminder() throws Exception {
        bookGift();
        assertNotNull(showAlarm());

        // Exactly one record is removed; the delete then produces a type 1 broadcast.
        assertEquals(1, GiftDataManager.getInstance().deleteRecordById(5001L));
        scheduler.handleNotificationIntent(awaitGiftBroadcast(1));
        // Handling that broadcast must remove both the reminder keyed by the gift's id with type 0
        // and its pending show alarm.
        assertNull(app.getDatabaseManager().getGameNotificationDao().getNotificationByTarget(5001L, 0));
        assertNull(showAlarm());
    }

    @Test
    public void followedGamesEventReminderKeepsItsFetchedInfoAndShows() throws Exception {
        // Following game 1002 and posting interested games creates the event reminders that are
        // looked up below by target 9001 with types 1 and 4.
        NotificationsPushServiceTest.follow(app, 1002, "cn.example.cloudkingdom", "云之王国");
        InterestGameNotifier.getInstance().postInterestedGames(app);
        GameNotificationDao reminders = app.getDatabaseManager().getGameNotificationDao();
        NetGameNotification start = reminders.getNotificationByTarget(9001, 1);
        assertNotNull(start);

        // the hour-before reminder shows first and arms the info fetch of the start's
        scheduler.notifyById(reminders.getNotificationByTarget(9001, 4).id);
        // The last matching alarm wins; if none is scheduled, fetch stays null and reading its
        // extra fails the test.
        Intent fetch = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("cn.brivovia.gamemanager.notifications.GetGiftInfoNotification".equals(intent.getAction())) {
                fetch = intent;
            }
        }
        assertEquals(start.id, fetch.getIntExtra("_id", 0));
        // Runs the fetch intent in the test thread rather than waiting for its alarm; the start
        // reminder's row must survive the fetch so it can still be shown.
        new IntentRunnable(scheduler, fetch).run();
        assertNotNull(reminders.getNotification(start.id));

        scheduler.notifyById(start.id);
        Notification notification = shadowOf(app.getNotificationManager()).getNotification(start.id);
        assertEquals("cdetaillink/sipgamedetail.html?gid=1002",
                shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notifications_targert_location"));
    }

    @Test
    public void unfollowingDropsBothEventReminders() throws Exception {
        NotificationsPushServiceTest.follow(app, 1002, "cn.example.cloudkingdom", "云之王国");
        InterestGameNotifier.getInstance().postInterestedGames(app);
        GameNotificationDao reminders = app.getDatabaseManager().getGameNotificationDao();
        assertNotNull(reminders.getNotificationByTarget(9001, 4));

        // cancelNotification reports true, and both reminder types for the event are then gone
        // from the DAO.
        assertTrue(InterestGameNotifier.getInstance().cancelNotification(app, 1002));
        assertNull(reminders.getNotificationByTarget(9001, 1));
        assertNull(reminders.getNotificationByTarget(9001, 4));
    }
}
