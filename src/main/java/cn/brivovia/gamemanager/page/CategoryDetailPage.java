/*
 * Shows three web tabs in a ViewPager, with three radio buttons and an indicator bar that slides
 * in step with the pager. onDataSet takes a URL, keeps its query part and appends it to three page
 * URLs under the base URL. Tabs are created lazily, and a tab's button carries a TRUE tag once its
 * URL has been loaded, so later selection does not reload it. The header title follows set-title
 * events only from the tab on screen, while download and network events are passed to every live
 * tab.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.page.auxiliary.UrlRouteWebViewClient;
import cn.brivovia.gamemanager.page.auxiliary.ViewFactory;
import cn.brivovia.gamemanager.page.auxiliary.ViewPagerAdapter;
import cn.brivovia.gamemanager.util.PathUtil;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.webview.WebChromeManager;

public class CategoryDetailPage extends WebPageBase implements ViewPager.OnPageChangeListener, View.OnClickListener, ViewFactory {

	protected String baseUrl;
	
	private TextView titleView;

	private int indicatorOffset;

	private int tabWidth;

	private int currentIndex = 0;

	private ViewPager viewPager;

	/**
	 * The same index in tabs, tabButtons and tabUrls belongs to the same pager position, 0 to 2.
	 */
	private BrowserTab[] tabs = new BrowserTab[3];
	private RadioButton[] tabButtons = new RadioButton[3];
	private String[] tabUrls = new String[3];
	
	private View navIndicatorView;

	private Resources resources;

	public CategoryDetailPage(Context context) {
		super(context, R.layout.main_category_detail_page);
		
		resources = context.getResources();
		titleView = (TextView) findViewById(R.id.tvHeaderBarTitle);
		titleView.setOnClickListener(this);
		findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
		findViewById(R.id.btnSearch).setOnClickListener(this);
		
		initNavIndicator();
		initViewPager();
		
		initTabButtons();
		
		// baseUrl is only used when onDataSet builds the tab URLs.
		baseUrl = PathUtil.getBaseUrl(this.context);
	}

	@Override
	public void onDataSet(Object object) {
		eventBus.register(MessageType.WEBVIEW_EVENT_SET_TITLE, this);
		
		if (object != null) {
			String url = (String) object;
			// The URL must contain '?', because indexOf returns -1 otherwise and substring(-1)
			// throws; for "x/list.html?id=7" the kept part is "?id=7".
			url = url.substring(url.indexOf('?'));
			
			buildTabUrls(tabUrls, url);
			
			loadTab(currentIndex, true);
			if (tabs[currentIndex] != null) {
				tabs[currentIndex].safeLoadUrl(tabUrls[currentIndex]);
				tabButtons[currentIndex].setTag(Boolean.TRUE);
				tabButtons[currentIndex].setChecked(true);
				viewPager.setCurrentItem(currentIndex, true);
			}
		}
	}
	
	/**
	 * Pager position 0 gets catedetail-2, position 1 catedetail-1 and position 2 catedetail-3,
	 * each followed by the same query string.
	 */
	protected void buildTabUrls(String[] tabUrls,  String url) {
		tabUrls[0] = baseUrl + "/catedetail-2.html" + url;
		tabUrls[1] = baseUrl + "/catedetail-1.html" + url;
		tabUrls[2] = baseUrl + "/catedetail-3.html" + url;
	}

	@Override
	public void onDestroy() {
		eventBus.unregister(MessageType.WEBVIEW_EVENT_SET_TITLE, this);

		for (BrowserTab tab : tabs) {
			if (tab != null && !tab.isDestroyed()) {
				ViewGroup parent = (ViewGroup) tab.getParent();
				if (parent != null) {
					parent.removeView(tab);
				}
				tab.destroy();
			}
		}
	}

	private void initTabButtons() {
		tabButtons[0] = (RadioButton) findViewById(R.id.rbButton0);
		tabButtons[0].setOnClickListener(this);
		
		tabButtons[1] = (RadioButton) findViewById(R.id.rbButton1);
		tabButtons[1].setOnClickListener(this);

		tabButtons[2] = (RadioButton) findViewById(R.id.rbButton2);
		tabButtons[2].setOnClickListener(this);
	}

	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);
		viewPager.setAdapter(new ViewPagerAdapter(3, this));
	}

	private void initNavIndicator() {
		navIndicatorView = findViewById(R.id.topNavIndicator);
		updateIndicatorPosition();
	}

	private void updateIndicatorPosition() {
		// Example: a 1080-pixel-wide screen gives tabWidth 360, and a 120-pixel indicator gives
		// indicatorOffset 120, so at index 1 the left margin is 120 + 360 = 480, which centres the
		// bar under the second tab.
		tabWidth = context.getResources().getDisplayMetrics().widthPixels / 3;
		int width = context.getResources().getDimensionPixelSize(R.dimen.nav_indicator_width_3_tab_item);

		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) navIndicatorView.getLayoutParams();
		layoutParams.width = width;
		indicatorOffset = (tabWidth - width) / 2;
		layoutParams.leftMargin = indicatorOffset + tabWidth * currentIndex;
		navIndicatorView.requestLayout();
	}

	@Override
	public void onMessage(PooledMessage msg) {
		switch (msg.type) {
		case WEBVIEW_EVENT_SET_TITLE: {
			// msg.extra is compared by reference, so titles from tabs that are not on screen are
			// ignored.
			if (msg.extra == tabs[currentIndex]) {
				titleView.setText((String) msg.data);
			}
			break;
		}
		default:
			super.onMessage(msg);
			break;
		}
	}

	// Page scrolled: moves the indicator along with the pager
	@Override
	public void onPageScrolled(int position, float percent, int positionOffsetPixels) {
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) navIndicatorView.getLayoutParams();
		// When the measured width equals the set width, width plus twice indicatorOffset is one
		// tabWidth, so the bar moves a whole tab as percent goes from 0 to 1; with the numbers
		// above, position 0 at 0.5 gives 120 + 180 = 300.
		int offset = (int)((navIndicatorView.getWidth() + indicatorOffset * 2) * percent);
		layoutParams.leftMargin = tabWidth * position + indicatorOffset + offset;
		navIndicatorView.requestLayout();
	}

	// Page selected
	@Override
	public void onPageSelected(int position) {
		JsBridgeCalls.executeScript(tabs[position], "BrivoViaClient.onHorizonTabSwitch()", false);
		if (tabs[position] != null) {
			tabs[position].scrollTo(0, 4);
		}
	}

	// Page scroll state changed
	@Override
	public void onPageScrollStateChanged(int state) {
		// State 0 is the idle state: once a swipe settles, the page's button is checked and its
		// tab is loaded if its button has no load tag yet.
		if (state == 0) {
			int i = viewPager.getCurrentItem();
			if (!tabButtons[i].isChecked()) {
				tabButtons[i].setChecked(true);
				loadTab(i, false);
			}
		}
	}

	/**
	 * The button's tag marks the tab as loaded. Without force, a tagged tab is left alone; with
	 * force, the tab is created if needed and its URL is loaded again.
	 */
	private void loadTab(int i, boolean force) {
		if (force || tabButtons[i].getTag() == null) {
			createTab(i);

			tabButtons[i].setTag(Boolean.TRUE);
			tabs[i].safeLoadUrl(tabUrls[i]);
		}
	}

	@Override
	public View createView(int position) {
		createTab(position);
		return tabs[position];
	}

	private void createTab(int i) {
		if (tabs[i] == null) {
			tabs[i] = new BrowserTab(context,
					new UrlRouteWebViewClient(), WebChromeManager.getInstance());

			// Only tab 0 loads at creation, and tagging its button stops loadTab from loading it a
			// second time unless forced.
			if (i == 0) {
				tabButtons[i].setTag(Boolean.TRUE);
				tabs[i].safeLoadUrl(tabUrls[i]);
			}
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btnHeaderBarBack:
			eventBus.post(MessageType.POP_PAGE, null, 3);
			break;
		case R.id.tvHeaderBarTitle:
			onTitleClick();
			break;
		case R.id.btnSearch:
			PathUtil.openSearch();
			statsManager.addStat("btn_newsearch`lby``");
			break;
		case R.id.rbButton0:
			// Tapping the button of the page already shown forces a reload; tapping another button
			// loads that tab only if it is not yet loaded, and then the pager scrolls to it.
			loadTab(0, viewPager.getCurrentItem() == 0);
			viewPager.setCurrentItem(0, true);
			break;
		case R.id.rbButton1:
			loadTab(1, viewPager.getCurrentItem() == 1);
			viewPager.setCurrentItem(1, true);
			break;
		case R.id.rbButton2:
			loadTab(2, viewPager.getCurrentItem() == 2);
			viewPager.setCurrentItem(2, true);
			break;
		}

	}

	@Override
	public void onSettingsChanged(String setting) {

	}

	@Override
	public void onPackageStateChanged(int state, String packageName, String extra) {
		for (BrowserTab tab : tabs) {
			if (tab != null && !tab.isDestroyed()) {
				JsBridgeCalls.notifyDownloadState(tab, state, packageName,
						extra);
			}
		}
	}

	@Override
	public void onNetworkChanged(NetworkType type) {
		// The user agent is the application's string, then "; ", then the info appended by
		// AppEnvironmentUtil, and it is applied to every live tab.
		StringBuilder userAgent = new StringBuilder(app.getUserAgent());
		userAgent.append("; ");
		AppEnvironmentUtil.appendUserAgentInfo(context, userAgent);

		for (BrowserTab tab : tabs) {
			if (tab != null && !tab.isDestroyed()) {
				tab.getSettings().setUserAgentString(userAgent.toString());
			}
		}
	}

	@Override
	public void destroyWebViews() {
	}

	@Override
	public void onTitleClick() {
		int i = viewPager.getCurrentItem();
		scrollPage(tabs[i], false);
	}

}
