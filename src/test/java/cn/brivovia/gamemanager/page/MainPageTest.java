/*
 * Checks the main screen's five bottom tabs: each click must change the header title and swap the
 * content container's child for that tab's view. It also checks the header badge. With an
 * installed game that has a recorded upgrade, the badge shows the upgrade count; once a download
 * task exists, the badge stays visible with its text cleared.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.brivovia.game1.R;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.download.DownloadHelper;

/** The main screen: its five tabs, and the header badge (downloads before upgrades). */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

	private MainActivity main;

	@Rule
	public final ExternalResource store = Screens.store();

	@Before
	public void start() {
		// Runs before any test creates the main screen.
		Screens.recommendSeen();
	}

	/**
	 * The current tab's view is the first child of the content container on the page on top.
	 */
	private View content() {
		return ((ViewGroup) Screens.current(main).findViewById(R.id.flContentContainer)).getChildAt(0);
	}

	private String title() {
		return ((TextView) Screens.current(main).findViewById(R.id.tvHeaderBarTitle)).getText().toString();
	}

	@Test
	public void bottomTabsSwitchTheContentAndTitle() throws Exception {
		main = Screens.mainScreen();
		assertEquals(main.getString(R.string.main_page_home), title());
		// The home tab wraps its BrowserTab in a container; the categories and net game tabs are
		// BrowserTab children themselves.
		assertTrue(((ViewGroup) content()).getChildAt(0) instanceof BrowserTab);

		Screens.current(main).findViewById(R.id.rbBottomCategories).performClick();
		assertEquals(main.getString(R.string.main_page_cat), title());
		assertTrue(((BrowserTab) content()).getUrl().endsWith("/category.html"));

		Screens.current(main).findViewById(R.id.rbBottomRank).performClick();
		assertEquals(main.getString(R.string.main_page_rank), title());
		// The rank and my-games tabs are recognised by views that only their layouts contain.
		assertTrue(content().findViewById(R.id.rbButton1) != null);

		Screens.current(main).findViewById(R.id.rbBottomNetGame).performClick();
		assertEquals(main.getString(R.string.main_page_netgame), title());
		assertTrue(((BrowserTab) content()).getUrl().endsWith("/netgame.html"));

		Screens.current(main).findViewById(R.id.rbBottomMyGames).performClick();
		assertEquals(main.getString(R.string.main_page_mygames), title());
		assertTrue(content().findViewById(R.id.rbUpgradableGames) != null);
	}

	@Test
	public void badgeShowsUpgradesThenDownloadsFirst() throws Exception {
		// Installs version code 10, older than the code 12 recorded below as available.
		Screens.install("cn.example.cloudkingdom", 10, "2.0.0", 0);
		// what the last upgrade check kept: the store has a newer version of it
		RuntimeEnvironment.getApplication().getSharedPreferences("BrivoViaClient", 0).edit()
				.putString("pref_upgradable_apps", new JSONObject().put("cn.example.cloudkingdom", new JSONObject()
						.put("versionName", "2.1.0").put("versionCode", 12).put("description", "新地图")
						.put("size", 100000).put("gameId", 1002).put("iconUrl", "")).toString())
				.putLong("pref_upgradable_apps_last_check_time", System.currentTimeMillis()).commit();
		// The screen is created after the preference is written, so its first badge update already
		// sees the recorded upgrade.
		main = Screens.mainScreen();
		final Button badge = (Button) Screens.current(main).findViewById(R.id.ivDownloadIcon);
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Text "1" is the count of upgradable games, which is just the one recorded.
				return badge.getVisibility() == View.VISIBLE && badge.getText().toString().trim().equals("1");
			}
		});

		// Adds a download task for a different game while the upgrade is still recorded.
		DownloadHelper.createDownloadTask(1003, "cn.example.speedrally", "Speed Rally", "1.0", 1,
				BrivoViaClientApplication.getInstance().getApiHost() + "/files/apk/cn.example.speedrally.apk", "", "", 100000, 1, "", 0, "", 1003);
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// With a download present the badge stays visible but its text is cleared, so the
				// download state takes precedence over the upgrade count.
				return badge.getVisibility() == View.VISIBLE && badge.getText().length() == 0;
			}
		});
	}
}
