/*
 * Background job that fetches suggestions for one keyword. It records its thread so the page can
 * interrupt it, then waits until 1.5 s have passed since the last request. It then sends the
 * request through the page's shared HttpGet, records the load time as a stat, and hands non-null
 * results to the UI thread.
 */
package cn.brivovia.gamemanager.page;

import android.os.SystemClock;

import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.util.ThreadUtil;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

class SearchSuggestTask implements Runnable
{
	final SearchHistoryPage page;
	final String keyword;
	
	SearchSuggestTask(SearchHistoryPage page, String keyword)
	{
		this.page = page;
		this.keyword = keyword;
	}
	
	@Override
	public void run()
	{
		page.suggestThread = Thread.currentThread();
		
		// 两次请求间隔至少1.5s
		while(System.currentTimeMillis() - page.lastRequestTime < 1500)
		{
			SystemClock.sleep(100);
		}

		// Thread.interrupted() also clears the flag; an interrupt from cancelSuggest during the
		// wait skips the request.
		if (!Thread.interrupted())
		{
			page.lastRequestTime = System.currentTimeMillis();
			page.suggestRequest = new HttpGet();
			JSONArray suggestResults = null;
			long startTime = System.currentTimeMillis();
			suggestResults = ApiClient.getSearchSuggestions(page.context, keyword,
					page.suggestRequest);
			long endTime = System.currentTimeMillis();
			// Elapsed ms become seconds, e.g. 1250 ms gives 1.25; the stat is added even when the
			// result is null.
			double loadTime = (endTime - startTime) / 1000.0;

			page.statsManager.addStat("loadingtime`ss`" + loadTime + "`");

			if (suggestResults != null)
			{
				// Only a non-null result clears suggestRequest and is posted to the UI thread.
				page.suggestRequest = null;
				ThreadUtil.runOnUiThread(new SearchResultCacheTask(this, suggestResults));
			}
		}
	}
}
