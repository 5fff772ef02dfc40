/*
 * Hosts three forum web tabs in a swipeable pager, with a sliding indicator under the tab buttons.
 * The pager adapter asks createView for each page, and createView makes a BrowserTab on the first
 * request. Only tab 0 loads its URL when it is created; the others load the first time their
 * button is tapped or a swipe settles on them. A non-null tag on a tab button marks that tab as
 * loaded, so each URL is requested once. The header title follows the first tab's title events,
 * and settings, package and network changes go to every live tab.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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

public class ChannelTabPage extends WebPageBase implements ViewPager.OnPageChangeListener,
        View.OnClickListener, ViewFactory {

    private View navIndicator;

    private CustomViewPager viewPager;

    /**
     * Screen width divided by the three tabs, in pixels; the indicator moves one tabWidth per
     * page.
     */
    private int tabWidth;

    /**
     * Left margin that centres the indicator inside one tab, set once in layoutNavIndicator.
     */
    private int indicatorOffset;

    /**
     * Filled lazily by createView. A null slot means the pager has not asked for that page, and
     * every broadcast loop skips it.
     */
    private BrowserTab[] tabs = new BrowserTab[3];

    /**
     * Each button's tag also serves as the loaded flag for the tab with the same index.
     */
    private RadioButton[] tabButtons = new RadioButton[3];

    private String[] tabUrls = new String[3];
    private Resources resources;
    private TextView titleView;

    public ChannelTabPage(Context context) {
        super(context, R.layout.main_game_channel_page);

        eventBus.register(MessageType.WEBVIEW_EVENT_SET_TITLE, this);

        resources = this.context.getResources();
        titleView = (TextView) findViewById(R.id.tvHeaderBarTitle);
        titleView.setOnClickListener(this);
        findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);

        initNavIndicator();
        initViewPager();
        initTabButtons();

        String baseUrl = PathUtil.getBaseUrl(this.context);
        tabUrls[0] = baseUrl + "/simpleforum-1.html";
        tabUrls[1] = baseUrl + "/simpleforum-2.html";
        tabUrls[2] = baseUrl + "/simpleforum-3.html";
    }

    private void initTabButtons() {
        tabButtons[0] = (RadioButton) findViewById(R.id.rbButton0);
        tabButtons[0].setOnClickListener(this);
        tabButtons[1] = (RadioButton) findViewById(R.id.rbButton1);
        tabButtons[1].setOnClickListener(this);
        tabButtons[2] = (RadioButton) findViewById(R.id.rbButton2);
        tabButtons[2].setOnClickListener(this);
        tabButtons[0].setTextColor(resources.getColor(R.color.tab_orange));
    }

    private void initViewPager() {
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(new ViewPagerAdapter(3, this));
    }

    private void initNavIndicator() {
        navIndicator = findViewById(R.id.topNavIndicator);
        layoutNavIndicator();
    }

    private void layoutNavIndicator() {
        tabWidth = context.getResources().getDisplayMetrics().widthPixels / 3;
        //指示器的image图片宽度
        int indicatorWidth = context.getResources().getDimensionPixelSize(R.dimen.nav_indicator_width_3_tab_item);
        //全局leftMargin
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) navIndicator.getLayoutParams();
        // Centres the indicator in its tab: on a 1080-pixel screen tabWidth is 360, and a
        // 120-pixel indicator gets an offset of (360 - 120) / 2 = 120.
        indicatorOffset = ((tabWidth - indicatorWidth) / 2);
        layoutParams.leftMargin = indicatorOffset;
        navIndicator.requestLayout();
    }

    @Override
    public void onTouchScrollChanged(boolean enable, WebView view) {
        if (viewPager != null) {
            viewPager.setEnableTouchScrollForViewPager(enable);
        }
    }

    @Override
    public void onMessage(PooledMessage event) {
        switch (event.type) {
            case WEBVIEW_EVENT_SET_TITLE:
                // Identity check: only titles from the first tab's WebView change the header, and
                // titles from the other tabs are dropped.
                if (event.extra == tabs[0]) {
                    titleView.setText((String) event.data);
                }
                break;
            default:
                super.onMessage(event);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) navIndicator.getLayoutParams();
        // The margin is the tab's base position, plus the centring offset, plus the fraction of a
        // tab already dragged. The indicator width plus twice the offset equals tabWidth when the
        // measured width matches the dimension. With tabWidth 360, offset 120 and width 120,
        // position 1 at offset 0.5 gives 360 + 120 + 180 = 660.
        layoutParams.leftMargin = tabWidth * position
                + indicatorOffset
                + (int) ((navIndicator.getWidth() + indicatorOffset * 2) * positionOffset);
        navIndicator.requestLayout();
    }

    @Override
    public void onPageSelected(int position) {
        // Every button is reset to the default colour before the selected one is highlighted, so
        // exactly one tab shows orange.
        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setTextColor(resources.getColor(R.color.light_black));
        }
        tabButtons[position].setTextColor(resources.getColor(R.color.tab_orange));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Acts only once a swipe has fully settled. Checking the button keeps the radio group in
        // step with swipes. The isChecked test skips taps, because a tapped button is already
        // checked and its onClick has already loaded the tab.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int index = viewPager.getCurrentItem();
            if (!tabButtons[index].isChecked()) {
                tabButtons[index].setChecked(true);
                loadTab(index);
            }
        }
    }

    private void loadTab(int index) {
        // A null tag means the tab has never loaded. Setting the tag first makes later taps or
        // swipes to that tab do nothing.
        if (tabButtons[index].getTag() == null) {
            tabButtons[index].setTag(Boolean.TRUE);
            tabs[index].safeLoadUrl(tabUrls[index]);
        }
    }

    @Override
    public View createView(int idx) {
        // Returns the existing BrowserTab when the adapter asks again, so repeated requests for a
        // page give the same WebView.
        if (tabs[idx] == null) {
            tabs[idx] = new BrowserTab(context,
                    new UrlRouteWebViewClient(),
                    WebChromeManager.getInstance());
            // Tab 0 loads as soon as it is created and is tagged as loaded, so a later loadTab(0)
            // from a tap or swipe does not request it again.
            if (idx == 0) {
                tabButtons[idx].setTag(Boolean.TRUE);
                tabs[idx].safeLoadUrl(tabUrls[idx]);
            }
        }
        return tabs[idx];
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
            case R.id.rbButton0:
                viewPager.setCurrentItem(0, true);
                loadTab(0);
                break;
            case R.id.rbButton1:
                viewPager.setCurrentItem(1, true);
                loadTab(1);
                break;
            case R.id.rbButton2:
                viewPager.setCurrentItem(2, true);
                loadTab(2);
                break;
        }
    }

    @Override
    public void onSettingsChanged(String setting) {
        for (BrowserTab tab : tabs) {
            if (tab != null && !tab.isDestroyed()) {
                JsBridgeCalls.notifySettingsChanged(tab, setting);
            }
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
    public void onNetworkChanged(NetworkType type) {
        // Builds the user agent once from the app's agent, "; " and the environment info, then
        // applies it to every tab that exists and is not destroyed.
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
        // Each created tab is removed from its parent before destroy, so the view hierarchy no
        // longer holds it; slots that were never created are skipped.
        for (BrowserTab tab : tabs) {
            if (tab != null) {
                ViewGroup vg = (ViewGroup) tab.getParent();
                if (vg != null) {
                    vg.removeView(tab);
                }
                tab.destroy();
            }
        }
    }

    @Override
    public void onTitleClick() {
        // Acts on whichever tab the pager shows at the moment.
        int index = viewPager.getCurrentItem();
        scrollPage(tabs[index], false);
    }
}
