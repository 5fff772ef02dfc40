/*
 * Drives the My games page's upgradable tab under Robolectric and checks how an installed game
 * with a newer catalogue version is listed, ignored, restored and upgraded. Each test first
 * installs packages through Screens, opens the main screen and seeds what the installed-games sync
 * would leave. That means the package list in the pkgs database, a rescan of installed games, and
 * the upgrade details, either written into the pref_upgradable_apps preference or fetched through
 * ApiClient.getUpgradableApps. Only then are the bottom My games button and the upgradable tab
 * clicked. The list and tab label fill asynchronously, so Screens.runUntil polls until they settle
 * before anything is asserted.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.network.NetworkType;

/** My games, upgradable tab: an installed game the store has a newer version of; ignore and unignore. */
@RunWith(RobolectricTestRunner.class)
public class MyGamesUpgradePageTest {

	/**
	 * Package shared by the tests: the upgradable entries are keyed by it, and the listed row and
	 * the ignore list are checked against it.
	 */
	private static final String PKG = "cn.example.cloudkingdom";

	/**
	 * JUnit sets this ExternalResource up before each test and tears it down after.
	 */
	@Rule
	public final ExternalResource store = Screens.store();

	/**
	 * Group 0 of the expandable list holds upgradable games and group 1 holds ignored ones.
	 * Ignoring moves the row from group 0 to group 1, records the package in the database's ignore
	 * list and drops the count from the tab label. The upgrade button on the ignored row then
	 * moves it back and empties that list.
	 */
	@Test
	public void ignoredUpgradeLeavesTheListAndUnignoreBringsItBack() throws Exception {
		// an older version of a store game is on the device (the catalogue has versionCode 12)
		Screens.install(PKG, 10, "2.0.0", 0);
		Screens.recommendSeen();
		MainActivity main = Screens.mainScreen();
		// what the installed-games sync keeps: the server named the package a game and has a newer version
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		// The package list is saved before the scan that follows, so the scan sees this package
		// named as a game.
		app.openPkgsDb(true).savePkgs(new JSONArray().put(PKG));
		app.getGameInfoManager().scanInstalledGames();
		// The preference maps a package name to its newer version's details. versionCode 12 is
		// above the installed 10, and description and size are both present, which the third test
		// shows an entry needs in order to be listed.
		app.getPrefs().edit().putString("pref_upgradable_apps", new JSONObject().put(PKG, new JSONObject()
				.put("versionName", "2.1.0").put("versionCode", 12).put("description", "新地图").put("size", 100000)
				.put("gameId", 1002).put("iconUrl", "")).toString()).commit();
		// My games must be open before its upgradable tab is clicked; each view is looked up on
		// whichever page is current at that moment.
		Screens.current(main).findViewById(R.id.rbBottomMyGames).performClick();
		Screens.current(main).findViewById(R.id.rbUpgradableGames).performClick();
		final ExpandableListView list = (ExpandableListView) Screens.current(main).findViewById(R.id.lvUpgradeList);
		// Passes once the adapter exists and group 0 holds exactly one child, the single
		// upgradable game.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				ExpandableListAdapter a = list.getExpandableListAdapter();
				return a != null && a.getChildrenCount(0) == 1;
			}
		});
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Each child is a GameItem whose package info carries the installed package name.
		assertEquals(PKG, ((GameItem) adapter.getChild(0, 0)).packageData.packageInfo.packageName);
		final RadioButton tab = (RadioButton) Screens.current(main).findViewById(R.id.rbUpgradableGames);
		// The tab label carries the upgradable count in parentheses, here 1, and it is updated
		// asynchronously.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tab.getText().toString().equals("可更新游戏(1)");
			}
		});

		// getChildView with a null convert view inflates a fresh row for child 0 of group 0. The
		// assertions right after need no polling, so clicking its ignore button updates the
		// adapter synchronously.
		View row = adapter.getChildView(0, 0, false, null, list);
		row.findViewById(R.id.btnIgnoreUpgrade).performClick();
		assertEquals(0, adapter.getChildrenCount(0));
		assertEquals(1, adapter.getChildrenCount(1));
		// The ignore is persisted in the database, not only reflected in the adapter.
		List ignored = BrivoViaClientApplication.getInstance().getDatabaseManager().getIgnoreUpgrades();
		assertTrue(ignored.contains(PKG));
		// With no upgradable game left, the label drops the parenthesised count instead of showing
		// zero.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tab.getText().toString().equals("可更新游戏");
			}
		});

		// The ignored game is now child 0 of group 1. Its upgrade button acts as unignore: it
		// returns the game to group 0 and removes the package from the ignore list.
		View ignoredRow = adapter.getChildView(1, 0, false, null, list);
		ignoredRow.findViewById(R.id.btnUpgrade).performClick();
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals(0, adapter.getChildrenCount(1));
		assertTrue(BrivoViaClientApplication.getInstance().getDatabaseManager().getIgnoreUpgrades().isEmpty());
	}

	/**
	 * Two installed games at versionCodes 10 and 4. Here the upgrade details come from
	 * getUpgradableApps, which is sent each package's pkg_name, version_code and game_id. Upgrade
	 * all must then leave a download task for both packages.
	 */
	@Test
	public void upgradeAllStartsADownloadForEachUpgradableGame() throws Exception {
		Screens.install(PKG, 10, "2.0.0", 0);
		Screens.install("cn.example.speedrally", 4, "1.3.0", 0);
		Screens.recommendSeen();
		MainActivity main = Screens.mainScreen();
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		// Set before Upgrade all is pressed: the downloads it starts are made with WiFi and
		// mounted external storage.
		app.setNetworkType(NetworkType.WIFI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.openPkgsDb(true).savePkgs(new JSONArray().put(PKG).put("cn.example.speedrally"));
		app.getGameInfoManager().scanInstalledGames();
		// the installed-games sync's question to the store, which keeps the answer for the page
		ApiClient.getUpgradableApps(new JSONArray()
				.put(new JSONObject().put("pkg_name", PKG).put("version_code", 10).put("game_id", 1002))
				.put(new JSONObject().put("pkg_name", "cn.example.speedrally").put("version_code", 4).put("game_id", 1003)),
				true, app);
		Screens.current(main).findViewById(R.id.rbBottomMyGames).performClick();
		Screens.current(main).findViewById(R.id.rbUpgradableGames).performClick();
		final ExpandableListView list = (ExpandableListView) Screens.current(main).findViewById(R.id.lvUpgradeList);
		// Both games must be listed in group 0 before Upgrade all is pressed; otherwise fewer
		// downloads would be started and the wait below would never pass.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				ExpandableListAdapter a = list.getExpandableListAdapter();
				return a != null && a.getChildrenCount(0) == 2;
			}
		});

		Screens.current(main).findViewById(R.id.btnUpgradeAll).performClick();
		final DatabaseManager downloads = app.getDatabaseManager();
		// Download tasks may be created asynchronously, so this polls. It gathers each
		// DownloadTask's package name and passes once both packages appear, regardless of any
		// other tasks.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				List<String> names = new ArrayList<String>();
				for (Object task : downloads.getDownloads()) {
					names.add(((DownloadTask) task).packageName);
				}
				return names.contains(PKG) && names.contains("cn.example.speedrally");
			}
		});
	}

	/**
	 * Of two preference entries, the second lacks description and size, and it must be left out:
	 * only one child is listed and the tab count reads 1, not 2.
	 */
	@Test
	public void upgradeEntryMissingItsDetailsIsNotListed() throws Exception {
		Screens.install(PKG, 10, "2.0.0", 0);
		Screens.install("cn.example.speedrally", 4, "1.3.0", 0);
		Screens.recommendSeen();
		MainActivity main = Screens.mainScreen();
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		app.openPkgsDb(true).savePkgs(new JSONArray().put(PKG).put("cn.example.speedrally"));
		app.getGameInfoManager().scanInstalledGames();
		// the second entry lacks its description and size
		app.getPrefs().edit().putString("pref_upgradable_apps", new JSONObject()
				.put(PKG, new JSONObject().put("versionName", "2.1.0").put("versionCode", 12).put("description", "新地图")
						.put("size", 100000).put("gameId", 1002).put("iconUrl", ""))
				.put("cn.example.speedrally", new JSONObject().put("versionName", "1.4.0").put("versionCode", 5)
						.put("gameId", 1003).put("iconUrl", "")).toString()).commit();
		Screens.current(main).findViewById(R.id.rbBottomMyGames).performClick();
		Screens.current(main).findViewById(R.id.rbUpgradableGames).performClick();
		final ExpandableListView list = (ExpandableListView) Screens.current(main).findViewById(R.id.lvUpgradeList);
		final RadioButton tab = (RadioButton) Screens.current(main).findViewById(R.id.rbUpgradableGames);
		// Waits on the tab label reaching (1) rather than on the child count, which is then
		// asserted directly.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter() != null && tab.getText().toString().equals("可更新游戏(1)");
			}
		});
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(PKG, ((GameItem) list.getExpandableListAdapter().getChild(0, 0)).packageData.packageInfo.packageName);
	}
}
