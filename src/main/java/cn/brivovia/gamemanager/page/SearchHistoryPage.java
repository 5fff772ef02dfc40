/*
 * Search input page that shows saved history or, while typing, remote suggestions in one list
 * through SearchHistoryAdapter. Each text change either restores history, reuses suggestCache, or
 * starts a SearchSuggestTask on a background thread that stores its result via
 * SearchResultCacheTask on the UI thread. Searches and list taps save history to the app's shared
 * preferences and open search results or game detail through PathUtil. suggestThread,
 * suggestRequest and lastRequestTime are shared with the background task, so a new keystroke can
 * cancel it and requests stay at least 1.5 s apart.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.ui.DialogCallback;
import cn.brivovia.gamemanager.ui.MessageBox;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.PathUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

/**
 * 搜索页面
 * 
 */
public class SearchHistoryPage extends BasePage implements TextWatcher,
		View.OnClickListener, View.OnKeyListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener
{
	EditText searchEdit;

	Button clearButton;

	private Button cancelButton;

	private Button searchButton;

	SearchHistoryAdapter historyAdapter;

	/**
	 * The suggestion request in flight; SearchSuggestTask sets it and cancelSuggest aborts it.
	 */
	HttpGet suggestRequest;

	/**
	 * Time in ms of the last suggestion request, read and written by SearchSuggestTask to space
	 * requests apart.
	 */
	long lastRequestTime;

	/**
	 * Thread of the latest suggestion task, which cancelSuggest interrupts.
	 */
	Thread suggestThread;

	private MessageBox messageDialog;

	/**
	 * Suggestion results keyed by trimmed keyword; a repeated keyword shows them without a new
	 * request.
	 */
	Map suggestCache = new HashMap();

	private BrivoViaClientApplication app2 = BrivoViaClientApplication
			.getInstance();

	Resources resources;

	public SearchHistoryPage(Context context)
	{
		super(context,R.layout.search_view_page);
		resources = context.getResources();
		initViews();
		initHistoryList();
	}

	/**
	 * 初始化控件
	 */
	private void initViews()
	{
		searchEdit = (EditText) findViewById(R.id.etSearch);
		searchEdit.addTextChangedListener(this);

		cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);

		clearButton = (Button) findViewById(R.id.btnClearEditBox);
		clearButton.setOnClickListener(this);

		searchButton = (Button) findViewById(R.id.btnSearch);
		searchButton.setOnClickListener(this);

		searchEdit.setFocusableInTouchMode(true);
		searchEdit.setOnKeyListener(this);
	}

	private void initHistoryList()
	{
		historyAdapter = new SearchHistoryAdapter(this);
		ListView list = (ListView) findViewById(R.id.lvSearchHistory);
		list.setAdapter(historyAdapter);
		list.setOnItemClickListener(this);
		list.setOnScrollListener(this);
		SharedPreferences pref = app2.getSharedPreferences("BrivoViaClient",
				Context.MODE_PRIVATE);
		// An empty stored string skips loading, so first use shows an empty history.
		String history = pref.getString("search_history", "");
		if (history.length() > 0)
		{
			historyAdapter.loadHistory(history);
		}
	}

	@Override
	public void onDataSet(Object data)
	{
		final View searchBar = this.findViewById(R.id.layoutSearchBar);
		searchBar.setVisibility(View.GONE);

		// The bar is hidden first and SearchBarShowTask runs 10 ms later to slide it back in, so
		// the entrance animation replays each time data is set.
		ThreadUtil.postDelayed(10L, new SearchBarShowTask(this, searchBar));
	}

	@Override
	public void onResume()
	{

	}

	@Override
	public void onDestroy()
	{

	}

	@Override
	public void onEvent(Object event)
	{
		// The event object is ignored; any event refocuses the field, opens the keyboard and
		// clears the text.
		searchEdit.requestFocus();
		FileUtil.showSoftInput(context);
		searchEdit.setText("");
	}

	/**
	 * 保存搜索
	 */
	private void saveHistory()
	{
		String v = historyAdapter.joinHistory();
		// A null join result leaves the stored history untouched.
		if (v != null)
		{
			context.getSharedPreferences("BrivoViaClient",
					Context.MODE_PRIVATE).edit().putString("search_history", v)
			.commit();
		}
	}

	/**
	 * get keyword
	 */
	private String getKeyword()
	{
		return searchEdit.getText().toString().trim();
	}

	/**
	 * 搜索
	 */
	private void doSearch()
	{
		String keyword = getKeyword();
		// An empty keyword only shows a toast, but it is still saved as the last word.
		if (keyword.length() == 0)
		{
			app2.showShortToast("搜索关键字不能为空.");
		} else
		{
			searchKeyword(keyword);
			historyAdapter.addHistory(keyword);
			saveHistory();
		}
		app2.getPrefs().edit()
		.putString("pref_key_search_word_value", keyword).commit();
	}

	private void searchKeyword(String keyword)
	{
		// Pops this page, hides the keyboard, then opens the result page with the keyword.
		eventBus.post(MessageType.POP_PAGE, null, 3);
		FileUtil.hideSoftInput(context, searchEdit.getWindowToken());
		PathUtil.openSearchResult(context, keyword);
	}

	private void openDetail(int id, String keyword)
	{
		FileUtil.hideSoftInput(context, searchEdit.getWindowToken());
		PathUtil.openGameDetail(id);
	}

	@Override
	public boolean onKey(View v, int key, KeyEvent event)
	{
		int action = event.getAction();
		boolean intercepted = false;
		// Only key-down events act: Enter searches and returns false, so the key is not consumed,
		// while Back pops the page and is consumed.
		if (action == KeyEvent.ACTION_DOWN)
		{
			switch (key)
			{
				default:
					break;
				case KeyEvent.KEYCODE_ENTER:
					doSearch();
					// The stat is added after doSearch, using the trimmed text; an empty keyword
					// adds none.
					if (getKeyword().length() > 0)
					{
						statsManager.addStat("btn_search`ss`" + getKeyword() + "`");
					}
					break;
				case KeyEvent.KEYCODE_BACK:
					// 取消搜索
					eventBus.post(MessageType.POP_PAGE, null, 3);
					intercepted = true;
					break;
			}
		}
		return intercepted;
	}

	@Override
	public void onClick(View view)
	{
		// The messageBoxBtn1 and messageBoxBtn2 cases come from the dialog built in
		// showClearHistoryDialog, which receives this page.
		switch (view.getId())
		{
			case R.id.btnCancel:
				// 取消搜索
				FileUtil.hideSoftInput(context, searchEdit.getWindowToken());
				eventBus.post(MessageType.POP_PAGE, null, 3);
				break;
			case R.id.btnClearEditBox:
				// Clearing the text also triggers onTextChanged, which cancels any suggestion and
				// shows history.
				searchEdit.setText("");
				historyAdapter.showHistory();
				break;
			case R.id.btnSearch:
				doSearch();
				break;
			case R.id.btnClearHistory:
				FileUtil.hideSoftInput(context, searchEdit.getWindowToken());
				showClearHistoryDialog();
				break;
			case R.id.btnHeaderBarBack:
				eventBus.post(MessageType.POP_PAGE, null, 3);
				break;
			case R.id.btnItemAddBG:
			case R.id.btnItemAdd:
				// The add button is two levels inside the row view, whose tag holds the row's
				// SearchHistoryViewHolder.
				View itemView = (View) view.getParent().getParent();
				SearchHistoryViewHolder vh = (SearchHistoryViewHolder) itemView.getTag();
				CharSequence wordText = vh.keyword.getText();
				searchEdit.setText(wordText);
				searchEdit.setSelection(wordText.length());
				statsManager.addStat("btn_add`ss``");
				break;
			case R.id.messageBoxBtn1:
				// The callback is stored as the dialog's title tag by showClearHistoryDialog;
				// confirm runs it before dismissing, while cancel dismisses first.
				DialogCallback listener = (DialogCallback) messageDialog
				.getTitleTag();
				listener.onConfirm();
				messageDialog.dismissIfShowing();
				break;
			case R.id.messageBoxBtn2:
				messageDialog.dismissIfShowing();
				listener = (DialogCallback) messageDialog.getTitleTag();
				listener.onCancel();
				break;
		}
	}

	private void showClearHistoryDialog()
	{
		// The dialog is built once and reused, and each show resets its texts and callback.
		if (messageDialog == null)
		{
			messageDialog = new MessageBox(context,
					this);
		}
		messageDialog.setTitleText("清空");
		messageDialog.setButton1Text("确定");
		messageDialog.setButton2Text("取消");
		messageDialog.setMessageText("是否清空历史记录？");
		messageDialog.setTitleTag(new SearchHistoryClearCallback(this));
		messageDialog.showWithOptions(true, false);
	}

	@Override
	public void onItemClick(AdapterView adapterview, View view, int i, long j)
	{
		// With history showing, a tap on the last position clears the history: with count 5, a tap
		// at index 4 clears.
		if ((i >= adapterview.getCount() - 1)
				&& (historyAdapter.showingHistory))
		{
			historyAdapter.clearHistory();
		} else
		{
			// The raw, untrimmed text is saved as the last word before the tapped item is handled.
			app2.getPrefs().edit()
			.putString("pref_key_search_word_value", searchEdit.getText().toString()).commit();
			String keyword = (String) historyAdapter.getItem(i);
			// History taps search the word, and suggestion taps open the game detail by its id;
			// both then add the word to history and save it.
			if (historyAdapter.showingHistory)
			{
				searchKeyword(keyword);
				statsManager.addStat("btn_words`ss_ls`" + keyword + "`");
			} else
			{
				int gameId = historyAdapter.getGameId(i);
				openDetail(gameId, keyword);
				statsManager.addStat("detail_game`ss_lx`" + gameId + "`");
			}
			historyAdapter.addHistory(keyword);
			saveHistory();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Clear and search buttons appear on the first character and give way to cancel when the
		// text empties; the visibility checks keep this from repeating on every keystroke.
		if ((clearButton.getVisibility() == View.GONE) && (s.length() > 0))
		{
			clearButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
		} else if ((s.length() == 0)
				&& (clearButton.getVisibility() == View.VISIBLE))
		{
			clearButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
		}
		onSuggestInput(s);
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	private void onSuggestInput(CharSequence s)
	{
		String suggestKey = s.toString().trim();
		// After toString().trim() the key is never null, so whitespace-only input counts as empty
		// and shows history.
		if ((suggestKey == null) || (suggestKey.length() <= 0))
		{
			cancelSuggest();
			historyAdapter.showHistory();
		} else
		{
			// A cached keyword updates the list at once; any other keyword cancels the previous
			// request before a new one starts.
			JSONArray cacheItems = (JSONArray) suggestCache.get(suggestKey);
			if (cacheItems != null)
			{
				historyAdapter.setRemoteItems(cacheItems);
			} else
			{
				cancelSuggest();
				requestSuggest(suggestKey);
			}
		}
	}

	private void requestSuggest(String s)
	{
		ThreadUtil.runInBackground(new SearchSuggestTask(this, s));
	}

	private void cancelSuggest()
	{
		// The interrupt is only seen by the task after its wait loop, while abort stops an HTTP
		// request already sent.
		if (suggestThread != null)
		{
			suggestThread.interrupt();
		}
		if (suggestRequest != null)
		{
			suggestRequest.abort();
			suggestRequest = null;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absview, int i)
	{
		// The keyboard is hidden as soon as the user starts dragging the list.
		if (i == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
		{
			FileUtil.hideSoftInput(context, searchEdit.getWindowToken());
		}
	}

	@Override
	public void onScroll(AbsListView view, int i, int firstvisibleitem,
			int visibleitemcount)
	{

	}
}
