/*
 * Drives the special download page's single button through its three labels. The page is opened on
 * a gift-detail URL while the network type is WIFI. The game's JSON is then handed over through
 * the bridge, just as the page's script would do it. The first click starts a download, which
 * shows as "暂停" and adds a row to the downloads table. The second click shows "继续" and the third
 * shows "暂停" again.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.TextProcessBar;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridge;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.util.PathUtil;

/** The special download page: one button that downloads, pauses and resumes the page's game. */
@RunWith(RobolectricTestRunner.class)
public class SpecialDownloadPageTest {

	@Rule
	public final ExternalResource store = Screens.store();

	/**
	 * Polls through Screens.runUntil until the bar's text equals the label. The label is the
	 * receiver of equals, so a null bar text reads as not yet.
	 */
	private static void awaitLabel(final TextProcessBar bar, final String label) throws Exception {
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return label.equals(bar.getText());
			}
		});
	}

	@Test
	public void buttonDownloadsPausesAndResumesThePagesGame() throws Exception {
		MainActivity main = Screens.mainScreen();
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		// The network type is set before the page opens, so the clicks below run as if on WIFI.
		app.setNetworkType(NetworkType.WIFI);
		SpecialDownloadPage page = Screens.open(main, PageId.PAGE_ID_SPECIAL_DOWNLOAD,
				PathUtil.getBaseUrl(main) + "/giftDetail.html?sceneId=5001&storeId=1&gameId=1004",
				SpecialDownloadPage.class);
		TextProcessBar bar = (TextProcessBar) page.findViewById(R.id.pbDownloadProgress);

		// what the page's script hands over
		JSONObject game = new JSONObject().put("gameId", 1004).put("playType", 1)
				.put("packageName", "cn.example.stardefense").put("versionName", "2.0.1").put("versionCode", 7)
				.put("gameName", "星辰守卫").put("downUrl", app.getApiHost() + "/files/apk/cn.example.stardefense.apk")
				.put("logoImagePath", "").put("fileSize", 100000).put("gameType", 1).put("category", "射击")
				.put("id", 1004);
		// The game object goes in as a JSON string under "info", not as a nested object. After
		// this call the bar is expected to read "下载游戏".
		BrivoViaClientJSBridge.setCurrentDownloadInfo(page.browserTab, new JSONObject().put("info", game.toString()));
		awaitLabel(bar, "下载游戏");

		page.findViewById(R.id.btnSpecialDownload).performClick();
		// Starting the download updates the label asynchronously, so this label is awaited rather
		// than read at once.
		awaitLabel(bar, "暂停");
		assertFalse(app.getDatabaseManager().getDownloads().isEmpty());

		page.findViewById(R.id.btnSpecialDownload).performClick();
		// Pausing changes the label before click returns, because it is asserted here without
		// waiting.
		assertEquals("继续", bar.getText());

		page.findViewById(R.id.btnSpecialDownload).performClick();
		// The third click resumes the download, and the label goes straight back to "暂停".
		assertEquals("暂停", bar.getText());
	}
}
