/*
 * WebView client for the search results page. Every URL is first rewritten by the app's URL
 * mapping. Mapped URLs containing pagetype=09 load in the same browser tab and count as handled;
 * all others go to UrlRouteWebViewClient's routing.
 */
package cn.brivovia.gamemanager.page;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.page.auxiliary.UrlRouteWebViewClient;

class SearchWebViewClient extends UrlRouteWebViewClient
{
	final SearchPage page;

	SearchWebViewClient(SearchPage page)
	{
		this.page = page;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean result = false;
		// The checks and loads that follow use the mapped URL, not the original one.
		url = this.page.app.getUrlMapping().mapUrl(url);
		
		if (url.contains("pagetype=09")) {
			BrowserTab browser = (BrowserTab)view;
			browser.safeLoadUrl(url);
			result = true;
		} else {
			result = super.shouldOverrideUrlLoading(view,url);	
		}
		
		return result;
	}
}
