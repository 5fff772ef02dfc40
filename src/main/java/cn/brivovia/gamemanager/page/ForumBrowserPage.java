/*
 * Hosts one browser WebView. The constructor wires its clients, cache and image settings and the
 * page controls; onDataSet subscribes to bus messages and loads the given URL; onDestroy
 * unsubscribes and tears the WebView down. Header and navigation buttons go through onClick, which
 * also logs stats. The bookmark checkbox adds or removes the current original URL through the
 * database manager and posts bookmark messages. The loading flag and the refresh icon change
 * together only through setLoading.
 */
package cn.brivovia.gamemanager.page;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Browser page that owns the WebView lifecycle, mirrors title events into the header bar and
 * routes header, navigation, refresh and bookmark controls through one click handler.
 */
public class ForumBrowserPage extends BrowserPage implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Reset to false each time onDataSet runs.
	 */
	boolean pageClosed;
	/**
	 * Read only by toggleRefreshOrStop to choose between stop and reload, and written only through
	 * setLoading.
	 */
	private boolean loading = false;
	TextView titleView;
	ImageButton backButton;
	ImageButton forwardButton;
	private ImageButton refreshButton;
	CheckBox bookmarkCheckBox;
	Map pageParams;
	String pendingUrl;
	/**
	 * Taken once from the app in the constructor and used only by the bookmark checkbox to add and
	 * delete bookmarks.
	 */
	DatabaseManager bookmarkManager;

	public ForumBrowserPage(Context context) {
		super(context, R.layout.main_forum_page);
		pageParams = new HashMap();
		bookmarkManager = app.getDatabaseManager();
		browserTab.setWebChromeClient(new WebPageChromeClient(this, findViewById(R.id.loadingProgressIndicator)));
		browserTab.setWebViewClient(new WebPageClient(this));
		browserTab.setDownloadListener(new WebDownloadListener(this));
		WebSettings webSettings = browserTab.getSettings();
		// Pages are always fetched fresh; the WebView cache is also cleared on destroy.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// A missing key reads as false, so images load by default.
		SharedPreferences settings = context.getSharedPreferences("BrivoViaClient", Activity.MODE_PRIVATE);
		// The no-images preference is read once here; later changes arrive through
		// TOGGLE_SETTING_WEBVIEW_NO_IMAGE_MODE messages.
		boolean mode = settings.getBoolean("pref_no_images", false);
		webSettings.setLoadsImagesAutomatically(!mode);
		// The header is set up before the browser controls are looked up, and every click in both
		// groups goes to this page's onClick.
		initHeaderBar();
		refreshButton = (ImageButton) findViewById(R.id.btnBrowserRefreshOrStopLoading);
		refreshButton.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.btnBrowserBack);
		backButton.setOnClickListener(this);
		forwardButton = (ImageButton) findViewById(R.id.btnBrowserForward);
		forwardButton.setOnClickListener(this);
		bookmarkCheckBox = (CheckBox) findViewById(R.id.cbBrowserBookmark);
		// The checkbox gets a checked-change listener rather than a click listener, so bookmarking
		// happens in onCheckedChanged.
		bookmarkCheckBox.setOnCheckedChangeListener(this);

	}

	private void initHeaderBar() {
		titleView = (TextView) findViewById(R.id.tvHeaderBarTitle);
		findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
		// The search button is hidden but keeps its layout space, and this page gives it no click
		// handler.
		findViewById(R.id.btnSearch).setVisibility(View.INVISIBLE);
		titleView.setOnClickListener(this);
	}

	@Override
	public void onDataSet(Object param) {
		// Subscriptions are made per data set and removed in onDestroy; both message types must
		// stay paired with those unsubscribes.
		eventBus.register(MessageType.WEBVIEW_EVENT_SET_TITLE, this);
		eventBus.register(MessageType.TOGGLE_SETTING_WEBVIEW_NO_IMAGE_MODE, this);
		pageClosed = false;
		if (param != null) {
			// Param must be a String URL or null; any other type throws ClassCastException.
			String url = (String) param;
			browserTab.safeLoadUrl(url);
		}
		// History buttons start disabled regardless of the URL opened.
		backButton.setEnabled(false);
		forwardButton.setEnabled(false);
	}

	@Override
	public void onDestroy() {
		eventBus.unregister(MessageType.WEBVIEW_EVENT_SET_TITLE, this);
		eventBus.unregister(MessageType.TOGGLE_SETTING_WEBVIEW_NO_IMAGE_MODE, this);
		// The WebView is detached from its parent before destroy so no view hierarchy keeps a
		// destroyed WebView.
		ViewGroup parent = (ViewGroup) browserTab.getParent();
		// If the WebView is already detached, only the cache clearing and destroy run.
		if (parent != null) {
			parent.removeView(browserTab);
		}
		// Passing true also removes the cache's disk files; destroy comes last, and browserTab
		// must not be used after it.
		browserTab.clearCache(true);
		browserTab.destroy();

	}

	@Override
	public boolean onBackPressed() {
		// A click is recorded only when the base class did not consume the back press, meaning the
		// page itself is closing.
		boolean flag = super.onBackPressed();
		if (!flag)
			statsManager.addStat("btn_quit`lt``");
		return flag;
	}

	@Override
	public void onClick(View view) {
		// Any exception from a handler is swallowed, so a failing button does nothing visible.
		try {
			switch (view.getId()) {
			case R.id.btnHeaderBarBack:
				// Closing is left to whoever handles POP_PAGE; the stat tag is the same one
				// onBackPressed records, so both ways out are logged alike.
				eventBus.post(MessageType.POP_PAGE, null, 3);
				statsManager.addStat("btn_quit`lt``");
				break;
			case R.id.tvHeaderBarTitle:
				scrollPage(browserTab, false);
				break;
			case R.id.btnBrowserBack:
				browserTab.goBack();
				statsManager.addStat("btn_backward`lt``");
				break;
			case R.id.btnBrowserForward:
				browserTab.goForward();
				statsManager.addStat("btn_forward`lt``");
				break;
			case R.id.btnBrowserRefreshOrStopLoading:
				toggleRefreshOrStop();
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Toggles between stop and reload based on the stored loading flag, then flips it and its icon.
	 */
	public void toggleRefreshOrStop() {
		try {
			// For example, while loading is true a click stops the page and setLoading(false)
			// switches to the refresh icon.
			if (loading) {
				browserTab.stopLoading();
				statsManager.addStat("btn_stop`lt``");
			} else {
				browserTab.reload();
				statsManager.addStat("btn_refresh`lt``");
			}
			// After a stop the next click reloads, and after a reload the next click stops; the
			// icon follows the new state.
			setLoading(!loading);
		} catch (Exception e) {
		}
	}

	/**
	 * Switches the button between the stop and refresh drawables and stores the flag, so the icon
	 * matches what the next click will do.
	 */
	public void setLoading(boolean loading) {
		if (loading)
			refreshButton.setImageResource(R.drawable.btn_browser_control_stop_selector);
		else
			refreshButton.setImageResource(R.drawable.btn_browser_control_refresh_selector);
		this.loading = loading;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// isPressed filters out programmatic setChecked calls so only user taps add or remove
		// bookmarks.
		if (compoundButton.isEnabled() && compoundButton.isPressed()) {
			if (browserTab != null) {
				if (isChecked) {
					// Bookmarks are keyed on the original URL, so unchecking looks up the same
					// value that was stored here.
					String url = browserTab.getOriginalUrl();
					// Falls back to the URL when the page has no title, so a bookmark always has
					// some title.
					String title = browserTab.getTitle() != null ? browserTab.getTitle() : url;
					// Because title falls back to url, this check fails only when url is null.
					if (url != null && title != null) {
						// The toast and add message are sent only when the call returns a positive
						// count.
						if (bookmarkManager.addBookmark(title, url) > 0) {
							app.showShortToast("收藏成功!");
							eventBus.post(MessageType.FAVORITE_BOOKMARK_ADD, null, 3);
						}

					}
				} else {
					String url = browserTab.getOriginalUrl();
					if (url != null) {
						// The toast and remove message are sent only when the call returns a
						// positive count.
						if (Integer.valueOf(bookmarkManager.deleteBookmarkByUrl(url)) > 0) {
							app.showShortToast("取消成功!");
							eventBus.post(MessageType.FAVORITE_BOOKMARK_REMOVE, null, 3);
						}

					}
				}
				// Recorded for both checking and unchecking, even when nothing was saved or
				// removed.
				statsManager.addStat("btn_collet`lt``");
			}
		}
	}

	@Override
	public void onMessage(PooledMessage event) {
		switch (event.type) {
		case WEBVIEW_EVENT_SET_TITLE:
			// Reference comparison ignores title events raised by other WebViews.
			if (event.extra == browserTab) {
				titleView.setText((String) event.data);
			}
			break;
		case TOGGLE_SETTING_WEBVIEW_NO_IMAGE_MODE:
			// The message data must be a Boolean; true turns automatic image loading off.
			Boolean b = (Boolean) event.data;
			// Unboxing throws if the message data is null.
			boolean flag = b;
			browserTab.getSettings().setLoadsImagesAutomatically(!flag);
			break;
		default:
			// Any other message type goes to the base class handler.
			super.onMessage(event);
		}
	}
}
