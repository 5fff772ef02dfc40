/*
 * Drives a dialog through the JS bridge. One tab calls openWindow with target _blank, and the test
 * waits for the dialog page and its loaded URL. The dialog's own WebView then calls closeWindow,
 * and the result must reach the opening tab as a callback once the page under the dialog is
 * current again.
 */
package cn.brivovia.gamemanager.page;

import static cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridgeTest.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.game1.R;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;

/** A page's openWindow({target:"_blank"}) shows a web dialog over it; closeWindow(result) hands the result back. */
@RunWith(RobolectricTestRunner.class)
public class DialogPageTest {

	private MainActivity main;

	@Rule
	public final ExternalResource store = Screens.store();

	@Before
	public void setUp() throws Exception {
		main = Screens.mainScreen();
	}

	@Test
	public void dialogResultGoesBackToTheOpeningPage() throws Exception {
		final BrowserTab owner = new BrowserTab(main);
		// Held so the test can check that this same page object is current again after the dialog
		// closes.
		final BasePage under = Screens.current(main); // the first start's recommend page
		prompt(owner, "BrivoViaClient", "openWindow", new JSONObject().put("target", "_blank")
				.put("url", "/confirm.html").put("callbackId", "cb7")
				.put("options", new JSONObject().put("width", 200).put("height", 150)));
		DialogPage dialog = Screens.await(main, DialogPage.class);
		assertEquals(PageType.TYPE_DIALOG, dialog.getPageType());
		WebView dialogView = (WebView) main.findViewById(R.id.web_container).findViewById(R.id.webview);
		assertTrue(shadowOf(dialogView).getLastLoadedUrl().endsWith("/confirm.html"));

		prompt(dialogView, "BrivoViaClient", "closeWindow", new JSONObject().put("ok", 1));
		// Waits on both conditions, so the assertion below does not read the owner's URL before
		// the callback has been loaded into it.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.current(main) == under && shadowOf(owner).getLastLoadedUrl() != null;
			}
		});
		// The callback id given to openWindow and the JSON passed to closeWindow come back
		// together in one javascript: URL.
		assertEquals("javascript:JSBridge.onCallback(\"cb7\",{\"ok\":1})", shadowOf(owner).getLastLoadedUrl());
	}
}
