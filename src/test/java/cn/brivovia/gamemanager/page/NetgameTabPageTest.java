/*
 * Opens the net-game tab page with a pagetype=10 URL and builds both of its tab views. It checks
 * that the first tab loads netgame-1.html, and that after each tab sends setTopNavTitle through
 * the JavaScript bridge, the header shows the first tab's title.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.game1.R;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridge;
import cn.brivovia.gamemanager.util.PathUtil;

/** The net-game tab page (pagetype=10): two web tabs; the first tab's script sets the header title. */
@RunWith(RobolectricTestRunner.class)
public class NetgameTabPageTest {

	@Rule
	public final ExternalResource store = Screens.store();

	@Test
	public void firstTabsScriptSetsTheTitle() throws Exception {
		MainActivity main = Screens.mainScreen();
		String url = PathUtil.getBaseUrl(main) + "/netgame.html?pagetype=10";
		NetgameTabPage page = Screens.open(main, PageId.PAGE_ID_GAME_CALENDAR_PAGE, url, NetgameTabPage.class);
		// createView builds a tab view by index; the second tab is built too, so it can send a
		// title of its own.
		BrowserTab first = (BrowserTab) page.createView(0);
		BrowserTab second = (BrowserTab) page.createView(1);
		assertTrue(first.getUrl().startsWith(PathUtil.getBaseUrl(main) + "/netgame-1.html"));

		final TextView title = (TextView) page.findViewById(R.id.tvHeaderBarTitle);
		// The second tab's title is sent first and the first tab's last; the wait passes only once
		// the header shows the first tab's text.
		BrivoViaClientJSBridge.setTopNavTitle(second, new JSONObject().put("title", "其他"));
		BrivoViaClientJSBridge.setTopNavTitle(first, new JSONObject().put("title", "开服表"));
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().toString().equals("开服表");
			}
		});
	}
}
