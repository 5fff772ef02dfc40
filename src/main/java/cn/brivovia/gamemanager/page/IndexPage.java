/*
 * Home page whose browser tab comes from the app instead of the layout; it gets the URL-routing
 * client and is inserted at index 0 of the root view, so other layout children draw above it.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.view.ViewGroup;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.page.auxiliary.UrlRouteWebViewClient;

public class IndexPage extends BrowserPage {
	public IndexPage(Context context) {
		super(context, R.layout.main_index_page, false);
		this.browserTab = app.takeBrowserTab();
		this.browserTab.setWebViewClient(new UrlRouteWebViewClient());
		((ViewGroup) getRootView()).addView(browserTab, 0);
	}

	@Override
	public void onDataSet(Object data) {
		super.onDataSet(data);
		// Tells the loaded page that layout setup succeeded, after the base class has applied the
		// data.
		JsBridgeCalls.notifyLayoutInitSuccess(browserTab);

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
