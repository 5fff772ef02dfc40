/*
 * Builds the application's shared browser tab, sizes it to fill its parent, attaches the
 * URL-routing page client and the shared chrome client, then loads index.html under the base URL.
 */
package cn.brivovia.gamemanager;

import android.widget.RelativeLayout;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.page.auxiliary.UrlRouteWebViewClient;
import cn.brivovia.gamemanager.util.PathUtil;
import cn.brivovia.gamemanager.webview.WebChromeManager;

class BrowserTabInitTask implements Runnable {
	final BrivoViaClientApplication app;

	BrowserTabInitTask(BrivoViaClientApplication app) {
		this.app = app;
	}

	@Override
	public void run() {
		app.browserTab = new BrowserTab(app, false);
		app.browserTab.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// The clients are set before the first load, so that page already goes through them.
		app.browserTab.setClients(new UrlRouteWebViewClient(),
				WebChromeManager.getInstance());
		app.browserTab.safeLoadUrl(PathUtil.getBaseUrl(app) + "/index.html");
	}
}
