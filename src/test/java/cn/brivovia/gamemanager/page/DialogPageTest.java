package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.game1.R;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import stubs.store.StoreServer;

/** A page's openWindow({target:"_blank"}) shows a web dialog over it; closeWindow(result) hands the result back. */
@RunWith(RobolectricTestRunner.class)
public class DialogPageTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Screens.startStore();
		main = Screens.mainScreen();
	}

	@After
	public void tearDown() {
		StoreServer.stop();
	}

	@Test
	public void dialogResultGoesBackToTheOpeningPage() throws Exception {
		final BrowserTab owner = new BrowserTab(main);
		final BasePage under = Screens.current(main); // the first start's recommend page
		GameDetailPageTest.callPage(owner, "openWindow", new JSONObject().put("target", "_blank")
				.put("url", "/confirm.html").put("callbackId", "cb7")
				.put("options", new JSONObject().put("width", 200).put("height", 150)));
		DialogPage dialog = Screens.await(main, DialogPage.class);
		assertEquals(PageType.TYPE_DIALOG, dialog.getPageType());
		WebView dialogView = (WebView) main.findViewById(R.id.web_container).findViewById(R.id.webview);
		assertTrue(shadowOf(dialogView).getLastLoadedUrl().endsWith("/confirm.html"));

		GameDetailPageTest.callPage(dialogView, "closeWindow", new JSONObject().put("ok", 1));
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.current(main) == under && shadowOf(owner).getLastLoadedUrl() != null;
			}
		});
		assertEquals("javascript:JSBridge.onCallback(\"cb7\",{\"ok\":1})", shadowOf(owner).getLastLoadedUrl());
	}
}
