/*
 * Dialog callback for the clear-history prompt: confirming empties the history list, and both
 * choices return focus to the search field and reopen the soft keyboard.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.ui.DialogCallback;
import cn.brivovia.gamemanager.util.FileUtil;

class SearchHistoryClearCallback  implements DialogCallback
{
	final SearchHistoryPage page;
	
	SearchHistoryClearCallback(SearchHistoryPage page)
	{
		this.page = page;
	}
	
	@Override
	public void onConfirm()
	{
		page.historyAdapter.clearHistory();
		page.searchEdit.requestFocus();
		FileUtil.showSoftInput(page.context);
	}
	
	@Override
	public void onCancel()
	{
		page.searchEdit.requestFocus();
		FileUtil.showSoftInput(page.context);
	}
}
