/*
 * Web client for the game detail page that scrolls to the top on every load and clears history
 * once.
 */
package cn.brivovia.gamemanager.page;

import android.graphics.Bitmap;
import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.page.auxiliary.UrlRouteWebViewClient;

class PageWebViewClient extends UrlRouteWebViewClient {

	final GameDetailPage page;

	PageWebViewClient(GameDetailPage page) {
		this.page = page;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		// pendingFlag limits this to once per page object: after the first finished load in a live
		// tab, history is cleared so back cannot reach earlier pages.
		if (!((BrowserTab) view).isDestroyed() && !page.pendingFlag) {
			page.pendingFlag = true;
			view.clearHistory();
		}

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap bitmap) {
		super.onPageStarted(view, url, bitmap);
		page.browserTab.scrollTo(0, 0);
	}
}
