/*
 * Two-tab version of the tabbed web page, with the same pager, indicator and header wiring plus a
 * search button. Tab URLs are set only when onDataSet gets non-null data. Title events are also
 * registered there and unregistered in onDestroy, which tears down the tabs as well. ensureTab
 * creates tabs for both the adapter and loadTab. loadTab reloads a tab when its button is tapped
 * while that tab is already in front. Selecting a page runs a script in that tab, and package and
 * network changes go to every live tab.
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
import cn.brivovia.game1.activityauxiliary.CustomViewPager;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.page.auxiliary.UrlRouteWebViewClient;
import cn.brivovia.gamemanager.page.auxiliary.ViewFactory;
import cn.brivovia.gamemanager.page.auxiliary.ViewPagerAdapter;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.PathUtil;
import cn.brivovia.gamemanager.webview.WebChromeManager;

public class NetgameTabPage extends WebPageBase implements ViewPager.OnPageChangeListener,
        View.OnClickListener, ViewFactory {

    private View navIndicator;

    private CustomViewPager viewPager;

    private int tabWidth;

    private int indicatorOffset;

    private BrowserTab[] tabs = new BrowserTab[2];

    private RadioButton[] tabButtons = new RadioButton[2];

    private String[] tabUrls = new String[2];
    private Resources resources;
    private TextView titleView;
    /**
     * Kept so initTabUrls can build the URLs later, when data arrives. It is protected, so
     * subclasses that override initTabUrls can see it.
     */
    protected String baseUrl;

    public NetgameTabPage(Context context) {
        super(context, R.layout.main_game_calendar_page);
        resources = context.getResources();
        titleView = (TextView) findViewById(R.id.tvHeaderBarTitle);
        titleView.setOnClickListener(this);
        findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
        findViewById(R.id.btnSearch).setOnClickListener(this);
        initNavIndicator();
        initViewPager();
        initTabButtons();
        baseUrl = PathUtil.getBaseUrl(this.context);
    }

    @Override
    public void onDataSet(Object data) {
        // Title events reach onMessage only after this registration, and onDestroy removes it.
        eventBus.register(MessageType.WEBVIEW_EVENT_SET_TITLE, this);

        // Tab URLs are set only when data is non-null; the data value itself is never read.
        if (data != null) {
            initTabUrls();
        }
    }

    protected void initTabUrls() {
        tabUrls[0] = baseUrl + "/netgame-1.html";
        tabUrls[1] = baseUrl + "/netgame-2.html";
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(MessageType.WEBVIEW_EVENT_SET_TITLE, this);

        // Tabs that are already destroyed are skipped. Each other tab is detached from its parent
        // before it is destroyed.
        for (BrowserTab tab : tabs) {
            if (tab != null && !tab.isDestroyed()) {
                ViewGroup vg = (ViewGroup) tab.getParent();
                if (vg != null) {
                    vg.removeView(tab);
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
    }

    private void initViewPager() {
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(new ViewPagerAdapter(2, this));
    }

    private void initNavIndicator() {
        navIndicator = findViewById(R.id.topNavIndicator);
        layoutNavIndicator();
    }

    private void layoutNavIndicator() {
        tabWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
        int indicatorWidth = context.getResources().getDimensionPixelSize(R.dimen.nav_indicator_width_3_tab_item);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) navIndicator.getLayoutParams();
        // Unlike the three-tab page, the indicator width is forced to the dimension, so width plus
        // twice the offset equals tabWidth. On 1080 pixels tabWidth is 540, and a 120-pixel
        // indicator gets an offset of 210.
        layoutParams.width = indicatorWidth;
        indicatorOffset = ((tabWidth - indicatorWidth) / 2);
        layoutParams.leftMargin = indicatorOffset;
        navIndicator.requestLayout();
    }

    @Override
    public void onMessage(PooledMessage event) {
        switch (event.type) {
            case WEBVIEW_EVENT_SET_TITLE:
                if (event.extra == tabs[0]) {
                    titleView.setText((String) event.data);
                }
                break;
            default:
                super.onMessage(event);
        }
    }

    @Override
    public void onPackageStateChanged(int stateType, String pkgName, String data) {
        for (BrowserTab tab : tabs) {
            if (tab != null && !tab.isDestroyed()) {
                JsBridgeCalls.notifyDownloadState(tab, stateType, pkgName, data);
            }
        }
    }

    @Override
    public void onSettingsChanged(String setting) {
    }

    @Override
    public void onNetworkChanged(NetworkType type) {
        StringBuilder customerUserAgent = new StringBuilder(app.getUserAgent()).append("; ");
        AppEnvironmentUtil.appendUserAgentInfo(context, customerUserAgent);
        for (BrowserTab tab : tabs) {
            if (tab != null && !tab.isDestroyed()) {
                tab.getSettings().setUserAgentString(customerUserAgent.toString());
            }
        }
    }

    @Override
    public void destroyWebViews() {
    }

    private void loadTab(int index, boolean frontTab) {
        // frontTab forces a reload even when the tag shows the tab has loaded; otherwise a tab
        // loads only the first time. ensureTab runs first because a tab tapped before the pager
        // created it would still be null.
        if (frontTab || tabButtons[index].getTag() == null) {
            ensureTab(index);
            tabButtons[index].setTag(Boolean.TRUE);
            tabs[index].safeLoadUrl(tabUrls[index]);
        }
    }

    @Override
    public View createView(int idx) {
        // Shares ensureTab with loadTab, so whichever runs first creates the tab and the other
        // reuses it.
        ensureTab(idx);
        return tabs[idx];
    }

    private void ensureTab(int index) {
        if (tabs[index] == null) {
            tabs[index] = new BrowserTab(context,
                    new UrlRouteWebViewClient(),
                    WebChromeManager.getInstance());
            // Creating tab 0 also loads it and tags it, so the first later loadTab(0, false) does
            // not load it twice.
            if (index == 0) {
                tabButtons[index].setTag(Boolean.TRUE);
                tabs[index].safeLoadUrl(tabUrls[index]);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
                // loadTab runs before setCurrentItem, so frontTab is compared with the page shown
                // before the tap. Tapping the current tab's button reloads it; tapping the other
                // button loads that tab only once.
                loadTab(0, viewPager.getCurrentItem() == 0);
                viewPager.setCurrentItem(0, true);
                break;
            case R.id.rbButton1:
                loadTab(1, viewPager.getCurrentItem() == 1);
                viewPager.setCurrentItem(1, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) navIndicator.getLayoutParams();
        // With tabWidth 540 and offset 210, a half-way drag from page 0 puts the margin at 0 + 210
        // + (120 + 420) * 0.5 = 480.
        layoutParams.leftMargin = tabWidth * position
                + indicatorOffset
                + (int) ((navIndicator.getWidth() + indicatorOffset * 2) * positionOffset);
        navIndicator.requestLayout();
    }

    @Override
    public void onPageSelected(int position) {
        // Tells the selected tab's page, through the script bridge, that the horizontal tab
        // changed.
        JsBridgeCalls.executeScript(tabs[position], "BrivoViaClient.onHorizonTabSwitch()", false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A settled swipe checks the button and loads the tab once, never as a forced reload.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int index = viewPager.getCurrentItem();
            if (!tabButtons[index].isChecked()) {
                tabButtons[index].setChecked(true);
                loadTab(index, false);
            }
        }
    }
}
