/*
 * Runs on the UI thread after a suggestion request returns results: it caches them under the
 * task's keyword in suggestCache and shows them in the history adapter.
 */
package cn.brivovia.gamemanager.page;

import org.json.JSONArray;

class SearchResultCacheTask implements Runnable
{
	final SearchSuggestTask task;
	final JSONArray result;
	
	SearchResultCacheTask(SearchSuggestTask task, JSONArray result)
	{
		this.task = task;
		this.result = result;
	}
	
	@Override
	public void run()
	{
		task.page.suggestCache.put(task.keyword, result);
		task.page.historyAdapter.setRemoteItems(result);
	}
}
