/*
 * Keyword detail page that reuses the category detail page and differs only in its three tab page
 * names.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;

public class KeywordDetailPage extends CategoryDetailPage {

	public KeywordDetailPage(Context context) {
		super(context);
	}

	@Override
	protected void buildTabUrls(String[] tabURLs, String query) {

		// Fills only slots 0 to 2, so the caller's array needs at least three; the query is
		// appended as given.
		tabURLs[0] = baseUrl + "/kwdsdetail-1.html" + query;
		tabURLs[1] = baseUrl + "/kwdsdetail-2.html" + query;
		tabURLs[2] = baseUrl + "/kwdsdetail-3.html" + query;
	}
}
