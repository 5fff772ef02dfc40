/*
 * Browser page that shows web search results. onDataSet, or an event carrying a keyword, sets the
 * header title and loads the results URL built from the app's base URL, after clearing back
 * history. SearchWebViewClient routes its links. The header back button pops the page, and the
 * search button pops it and opens the search input page.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.util.PathUtil;

public class SearchPage extends BrowserPage implements View.OnClickListener
{
	public SearchPage(Context context)
	{
		super(context,R.layout.main_search_view);
		TextView textView = (TextView)findViewById(R.id.tvHeaderBarTitle);
		textView.setText(R.string.main_page_search);
		findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
		View searchBtn = findViewById(R.id.btnSearch);
		searchBtn.setOnClickListener(this);
		searchBtn.setVisibility(View.VISIBLE);
		
		browserTab.setWebViewClient(new SearchWebViewClient(this));
	}
	
	@Override
	public void onDataSet(Object data)
	{
		// Data must be a String keyword; null is ignored. The keyword is URL-encoded before it
		// is appended to the URL.
		if (data != null) {
			String keyword = (String) data;
			TextView textView = (TextView) findViewById(R.id.tvHeaderBarTitle);
			textView.setText("搜索:" + keyword);
			textView.setOnClickListener(this);
			String path = PathUtil.getBaseUrl(context)
					+ "/srhout.html?kwds=" + Uri.encode(keyword);
			// History is cleared before loading, so back navigation cannot return to an earlier
			// search's pages.
			browserTab.clearHistory();
			browserTab.safeLoadUrl(path);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// On destroy the current results page is replaced with a blank one.
		browserTab.safeLoadUrl("about:blank");
	}
	
	@Override
	public void onEvent(Object event)
	{
		// Events are handled as new data, so a String event runs a new search and null is ignored.
		onDataSet(event);
	}
	
	@Override
	public boolean onBackPressed()
	{
		// Returning false leaves back handling to the caller.
		return false;
	}
	
	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		switch (id)
		{
			default:
				break;
			case R.id.btnHeaderBarBack:
				eventBus.post(MessageType.POP_PAGE, null, 3);
				break;
			case R.id.tvHeaderBarTitle:
				onTitleClick();
				break;
			case R.id.btnSearch:
				eventBus.post(MessageType.POP_PAGE, null, 3);
				PathUtil.openSearch();
				statsManager.addStat("btn_newsearch`lby``");
				break;
		}
	}
}
