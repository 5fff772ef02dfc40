/*
 * Opens the settings fragment before each test and checks each control through the part of the app
 * that reads it. The no-images toggle is read through the bridge's settings JSON, and the style
 * row through the style page and the my_game_style preference. The clear-cache button is checked
 * through files in the cache folders, the notification toggle through the push alarm in
 * Robolectric's alarm shadow, and the shortcut button through the broadcasts it sends.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridge;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

/** Settings: toggles read back by the parts that use them, the games-style row, the shortcut and the cache. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	private MainActivity main;
	private SettingsFragment settings;

	@Rule
	public final ExternalResource store = Screens.store();

	@Before
	public void start() throws Exception {
		main = Screens.mainScreen();
		settings = Screens.open(main, PageId.PAGE_ID_SETTINGS_PAGE, Boolean.TRUE, SettingsFragment.class);
	}

	/** The user's tap: the toggle is pressed while it is clicked. */
	private static void tap(ToggleButton toggle) {
		toggle.setPressed(true);
		toggle.performClick();
		toggle.setPressed(false);
	}

	@Test
	public void noImagesToggleReachesThePagesSettings() throws Exception {
		// A fresh app starts with images shown.
		ToggleButton noImages = (ToggleButton) settings.findViewById(R.id.cbNoImages);
		assertFalse(noImages.isChecked());
		tap(noImages);

		// getSettingProperties returns, as a JSON string, the settings a web page receives, here
		// asked for with a new WebView on the main activity.
		JSONObject pageSettings = new JSONObject(BrivoViaClientJSBridge.getSettingProperties(
				new android.webkit.WebView(main)));
		assertTrue(pageSettings.getBoolean("no_images"));
	}

	@Test
	public void styleRowOpensStylePageAndShowsTheChosenStyle() throws Exception {
		TextView style = (TextView) settings.findViewById(R.id.tvMyGameStyle);
		// Before any choice, the style label reads 平铺式.
		assertEquals("平铺式", style.getText().toString());

		settings.findViewById(R.id.llMyGameStyle).performClick();
		MyGameStylePage stylePage = Screens.await(main, MyGameStylePage.class);
		// Choosing the second style returns to settings. The label must then change to 列表式, and
		// the preference must hold 2.
		stylePage.findViewById(R.id.lvStyle2).performClick();

		Screens.await(main, SettingsFragment.class);
		final TextView shown = style;
		Screens.runUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return shown.getText().toString().equals("列表式");
			}
		});
		assertEquals(2, main.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE).getInt("my_game_style", 0));
	}

	@Test
	public void clearCacheEmptiesTheCacheFolders() throws Exception {
		// One file goes in the web images folder and one in the upgrade folder; their parent
		// folders are created first, in case they do not exist yet.
		final File image = new File(AppEnvironmentUtil.getWebImagesDir(main), "banner.png");
		final File upgrade = new File(AppEnvironmentUtil.getUpgradeDir(main), "client.apk");
		image.getParentFile().mkdirs();
		upgrade.getParentFile().mkdirs();
		new FileOutputStream(image).close();
		new FileOutputStream(upgrade).close();

		final View clear = settings.findViewById(R.id.btnClearCache);
		// The button is disabled while clearing runs, so waiting for it to be enabled again marks
		// the end of clearing before the files are checked.
		clear.performClick();
		Screens.runUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return clear.isEnabled();
			}
		});
		assertFalse(image.exists());
		assertFalse(upgrade.exists());
	}

	/** The push service's alarm that fetches the notices, if armed. */
	private boolean noticeAlarmArmed() {
		// Scans every scheduled alarm for a PendingIntent wrapping an intent with the push action;
		// that action string is the only thing matched.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if ("cn.brivovia.gamemanager.notifications.push".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void receiveNotificationsToggleCancelsAndArmsTheNoticeAlarm() throws Exception {
		// armed by the push service that the installed-games sync starts
		Screens.runUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return noticeAlarmArmed();
			}
		});
		final ToggleButton receive = (ToggleButton) settings.findViewById(R.id.receiveNotification);
		// Turning receiving off must cancel the alarm, and turning it back on must arm it again.
		tap(receive);
		Screens.runUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return !noticeAlarmArmed();
			}
		});
		tap(receive);
		Screens.runUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return noticeAlarmArmed();
			}
		});
	}

	@Test
	public void createShortcutSendsItWhenTheLauncherDoesNotTell() throws Exception {
		// Earlier broadcasts are cleared, so only those sent by the shortcut button are inspected.
		shadowOf(main.getApplication()).clearBroadcastIntents();
		settings.findViewById(R.id.btnShortCut).performClick();
		Intent sent = null;
		// If several shortcut broadcasts were sent, the last one is kept. If none was sent, sent
		// stays null and the assertion below throws NullPointerException.
		for (Intent intent : shadowOf(main.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				sent = intent;
			}
		}
		assertEquals(main.getString(R.string.mygame_name), sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}
}
