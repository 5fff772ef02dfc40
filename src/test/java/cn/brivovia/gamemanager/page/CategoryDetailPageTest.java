/*
 * Walks from the categories tab through its WebViewClient, which opens a native page for each
 * matching link pattern. Each opened page creates a BrowserTab that loads the link, with a
 * pagetype appended when the link is mapped. The chain is: a category link from the tab opens a
 * category page, a keyword link from that page's tab opens a keyword page, and a plain link opens
 * the header browser. After each step, a title set through the JS bridge on that page's tab must
 * show in the header of the page on top.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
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

/**
 * Template links as the tabs route them (the url mapping gives them their pagetype): category detail,
 * keyword detail and, for a plain page, the header browser; each loads its page and its tab's script sets the header.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryDetailPageTest {

	@Rule
	public final ExternalResource store = Screens.store();

	private MainActivity main;

	/** A link tapped in the tab: its WebViewClient routes it; the page it opens. */
	private <T extends BasePage> T follow(BrowserTab tab, String link, Class<T> pageClass) throws Exception {
		// A true return means the client took the link over instead of letting the WebView load
		// it; Screens.await then waits until a page of the wanted class is on top.
		assertTrue(shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, link));
		return Screens.await(main, pageClass);
	}

	/** The tab's script sets the title; the page on top shows it in its header. */
	private void setTitle(BrowserTab tab, final String text) throws Exception {
		BrivoViaClientJSBridge.setTopNavTitle(tab, new JSONObject().put("title", text));
		// The header is looked up on whichever page is current when called, so this must follow
		// the page's opening.
		final TextView title = (TextView) Screens.current(main).findViewById(R.id.tvHeaderBarTitle);
		// The title change can arrive later than the bridge call, hence polling instead of a
		// single check.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().toString().equals(text);
			}
		});
	}

	@Test
	public void routedLinksOpenHeaderPagesThatLoadTheirPage() throws Exception {
		Screens.recommendSeen();
		main = Screens.mainScreen();
		String base = PathUtil.getBaseUrl(main);
		Screens.current(main).findViewById(R.id.rbBottomCategories).performClick();
		// After the tab switch, the container's first child is the categories BrowserTab whose
		// client is exercised.
		BrowserTab categories = (BrowserTab) ((ViewGroup) Screens.current(main).findViewById(R.id.flContentContainer)).getChildAt(0);

		CategoryDetailPage category = follow(categories, base + "/catedetail-1.html?cid=3", CategoryDetailPage.class);
		BrowserTab tab = (BrowserTab) category.createView(0);
		// The mapping rewrites catedetail-1 to catedetail-2 and appends pagetype=05 after the
		// existing query.
		assertEquals(base + "/catedetail-2.html?cid=3&pagetype=05", tab.getUrl());
		setTitle(tab, "角色扮演");

		KeywordDetailPage keyword = follow(tab, base + "/kwdsdetail-1.html?kid=9", KeywordDetailPage.class);
		tab = (BrowserTab) keyword.createView(0);
		// A keyword link keeps its file name and only gains pagetype=08.
		assertEquals(base + "/kwdsdetail-1.html?kid=9&pagetype=08", tab.getUrl());
		setTitle(tab, "三国");

		HeaderBrowserPage special = follow(tab, base + "/special.html?sid=2", HeaderBrowserPage.class);
		// A link with no mapping opens the header browser and loads exactly as given.
		assertEquals(base + "/special.html?sid=2", special.browserTab.getUrl());
		setTitle(special.browserTab, "暑期专题");
	}
}
