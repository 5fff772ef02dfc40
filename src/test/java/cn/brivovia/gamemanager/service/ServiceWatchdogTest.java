/*
 * Runs the watchdog alarm and the launch watcher against Robolectric's shadow alarm, activity and
 * service managers. The first two tests register AppLaunchService with CheckService, schedule and
 * fire the alarm, and start CheckService from the intent it produced. They then check which
 * service was started and whether another alarm is armed. The third gives the activity manager a
 * top task and runs the main looper, so the watcher tells its listeners which app is in front and
 * how long the previous one stayed.
 */
package cn.brivovia.gamemanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The watchdog keeps the game-launch watcher running and goes on checking after a quiet check, and
 * the watcher reports which app is in front.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceWatchdogTest {

    @Test
    public void watchdogAlarmStartsTheLaunchWatcherAndRearms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        CheckService.registerClass(AppLaunchService.class);
        CheckService.scheduleAlarm(app);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // getNextScheduledAlarm removes the alarm it returns, unlike peek, so this empty loop
        // drains every pending alarm; an alarm found later must then have been armed by the check
        // itself.
        while (alarms.getNextScheduledAlarm() != null) {
        }
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(CheckService.actionName, check.getAction());
        Robolectric.buildService(CheckService.class, check).create().startCommand(0, 1);

        // The watcher is started some time after startCommand returns, so started services are
        // polled every 50 ms for up to 10 s.
        Intent started = null;
        long end = System.currentTimeMillis() + 10000;
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(AppLaunchService.class.getName(), started.getComponent().getClassName());
        // A fresh alarm must exist after the check, because all earlier ones were drained above.
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void quietCheckLeavesTheNextCheckArmed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Listing AppLaunchService as a running service makes the check find the watcher alive.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AppLaunchService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        CheckService.registerClass(AppLaunchService.class);
        CheckService.scheduleAlarm(app);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent check = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CheckService.class, check).create().startCommand(0, 1);
        // the check sleeps two seconds, then finds the watcher running and starts nothing
        Thread.sleep(2500);
        assertEquals(null, shadowOf(app).getNextStartedService());

        // The next alarm must still carry CheckService's action, and firing it must start the
        // check again.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(CheckService.actionName, shadowOf(next.operation).getSavedIntent().getAction());
        alarms.fireAlarm(next);
        assertEquals(CheckService.actionName, shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Sets a single running task whose top activity is pkg + ".Main", which is the data the
     * watcher is expected to report.
     */
    private static void setTop(Application app, String pkg) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.topActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(info));
    }

    /**
     * Records each front change as "front pkg data" and each report as "left pkg duration".
     */
    private static LaunchMonitor watcher(final List<String> calls) {
        return new LaunchMonitor() {
            public void onParamChanged(String packageName, String data) {
                calls.add("front " + packageName + " " + data);
            }

            public void onReport(String packageName, long start, long end) {
                calls.add("left " + packageName + " " + (end - start));
            }
        };
    }

    @Test
    public void launchWatcherReportsTheAppInFrontAndHowLongItStayed() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<String>();
        AppLaunchService.addWatcher(watcher(calls));
        // a watcher that takes no reports, as the memory cleaner's
        List<String> fronts = new ArrayList<String>();
        LaunchMonitor frontOnly = watcher(fronts);
        // While disabled, it must still receive front changes (checked at the end) but no reports.
        frontOnly.disable();
        AppLaunchService.addWatcher(frontOnly);
        setTop(app, "com.example.game");
        Robolectric.buildService(AppLaunchService.class).create().startCommand(0, 1);
        // Running the pending main-looper work lets the watcher see the game on top.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("front com.example.game com.example.game.Main", calls.get(0));

        setTop(app, "com.android.launcher");
        // Advancing three seconds with the launcher on top must give a report for the game, then a
        // front change to the launcher. Only the report's prefix is checked, since its duration
        // depends on timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(calls.get(1), calls.get(1).startsWith("left com.example.game "));
        assertEquals("front com.android.launcher com.android.launcher.Main", calls.get(2));
        assertEquals(Arrays.asList("front com.example.game com.example.game.Main",
                "front com.android.launcher com.android.launcher.Main"), fronts);
    }
}
