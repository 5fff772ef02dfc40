/*
 * Shows a two-tab ranking page. Each tab is a BrowserTab web view that the ViewPager builds lazily
 * through createView, and a pair of radio buttons plus a sliding indicator mirror the pager's
 * position. A radio button's tag is set once its tab has been asked to load a URL, so swipes and
 * taps load each tab the first time, and a tap on the already-current tab forces a reload. On page
 * selection it posts whether the side menu may open. Package, settings and network changes go to
 * every live tab, and destroyWebViews detaches and destroys them.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.widget.RadioButton;

import cn.brivovia.game1.R;
import cn.brivovia.game1.activityauxiliary.CustomViewPager;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.webview.WebChromeManager;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.page.auxiliary.UrlRouteWebViewClient;
import cn.brivovia.gamemanager.page.auxiliary.ViewFactory;
import cn.brivovia.gamemanager.page.auxiliary.ViewPagerAdapter;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.PathUtil;

/**
 * 排行页面
 * <p/>
 * 游戏排行榜
 * <p/>
 * 有两个子Page，通过{@link ViewFactory}实现
 * <p/>
 * 如果是第一个页面，滑动到最左侧时可以打开左侧菜单<br>
 * 否则可以自由的滑动，而不会打开左侧菜单
 */
public class RankPage extends WebPageBase implements ViewPager.OnPageChangeListener, View.OnClickListener, ViewFactory {
    /**
     * Index-aligned with tabs; each button's tag stays null until its tab has been asked to load.
     */
    private RadioButton[] tabButtons;
    private BrowserTab[] tabs;
    private CustomViewPager viewPager;
    /**
     * Left margin that centres the indicator inside a half-screen slot.
     */
    private int indicatorOffset;
    private int halfWidth;
    private View indicatorView;
    private String baseUrl;
    private Resources resources;

    public RankPage(Context context) {
        super(context, R.layout.main_rank_page);
        tabs = new BrowserTab[2];
        tabButtons = new RadioButton[2];
        resources = context.getResources();
        initIndicator();
        initViewPager();
        bindTabButtons();
        baseUrl = PathUtil.getBaseUrl(context);
        // Registers for JS console messages, which onMessage writes into tab 0's page.
        eventBus.register(MessageType.WEBVIEW_JS_DEBUG, this);
    }

    private void bindTabButtons() {
        tabButtons[0] = (RadioButton) findViewById(R.id.rbButton0);
        tabButtons[1] = (RadioButton) findViewById(R.id.rbButton1);
        tabButtons[0].setOnClickListener(this);
        tabButtons[1].setOnClickListener(this);
    }

    private void initViewPager() {
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(new ViewPagerAdapter(2, this));
        viewPager.setTrackScrollIdle(true);
    }

    private void initIndicator() {
        indicatorView = findViewById(R.id.topNavIndicator);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // Example: a 1080 px wide screen with a 200 px indicator gives halfWidth 540 and
        // indicatorOffset (540 - 200) / 2 = 170, centring it under the first half.
        halfWidth = width / 2;
        int indicatorWidth = context.getResources().getDimensionPixelSize(R.dimen.nav_indicator_width_2_tab_item);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) indicatorView.getLayoutParams();
        indicatorOffset = (halfWidth - indicatorWidth) / 2;
        lp.leftMargin = indicatorOffset;
    }

    public void reloadCurrentTab() {
        int currentIndex = viewPager.getCurrentItem();
        // Only a tab that createView has already built is reloaded; its button tag is marked so a
        // later swipe does not load it again.
        if (tabs[currentIndex] != null) {
            tabButtons[currentIndex].setTag(true);
            tabs[currentIndex].safeLoadUrl(buildTabUrl(currentIndex));
        }
    }

    /**
     * ViewPager滚动后，同步更新底部的滑动块
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) indicatorView.getLayoutParams();
        // With the numbers above and the view 200 px wide, one full swipe moves 200 + 2 * 170 =
        // 540 px, one halfWidth; at position 0 and offset 0.5 the margin is 170 + 0 + 270 = 440.
        lp.leftMargin = indicatorOffset + halfWidth * position + (int) ((indicatorView.getWidth() + 2 * indicatorOffset) * positionOffset);
        indicatorView.requestLayout();
    }

    @Override
    public void onPageSelected(int position) {
        JsBridgeCalls.executeScript(tabs[position], "BrivoViaClient.onHorizonTabSwitch()", false);
        boolean canPauseSliding = false;
        // Only the first tab allows the side menu; position 1 posts false.
        if (position == 0) {
            canPauseSliding = true;
        } else if (position == 1) {
            canPauseSliding = false;
        }

        //决定能否打开左侧菜单
        eventBus.post(MessageType.CHANGED_SLIDING_MENU_CAN_PAUSE,
                new Pair(canPauseSliding, false),
                3
        );

        tabs[position].scrollTo(0, 1);
    }

    /**
     * 当滚动状态变为0时， 停止在某页，更新底部状态块状态
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        // When a swipe settles on a tab whose button is not checked, the button is synced and the
        // tab is loaded if it never was.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int currentIndex = viewPager.getCurrentItem();
            if (!tabButtons[currentIndex].isChecked()) {
                // 当前选中的位置被改变了
                tabButtons[currentIndex].setChecked(true);
                loadTab(currentIndex, false);
            }
        }
    }

    /**
     * 加载一个页面
     *
     * @param position    需要加载的页面的位置
     * @param forceReload 是否强制加载，在当前页面再次点击时，设置为true
     */
    private void loadTab(int position, boolean forceReload) {
        // A null tag means the tab has never been loaded; forceReload bypasses that check.
        if (forceReload || tabButtons[position].getTag() == null) {
            tabButtons[position].setTag(true);
            tabs[position].safeLoadUrl(buildTabUrl(position));
        }
    }

    @Override
    public View createView(int position) {
        // Views are cached in tabs, so the pager gets the same web view back each time. Only tab 0
        // starts loading when created; tab 1 waits for a selection or a tap.
        if (tabs[position] != null) {
            return tabs[position];
        }

        BrowserTab tab = new BrowserTab(context, new UrlRouteWebViewClient(), WebChromeManager.getInstance());
        tabs[position] = tab;
        if (position == 0) {
            tabButtons[position].setTag(true);
            tab.safeLoadUrl(buildTabUrl(position));
        }

        return tab;
    }

    private String buildTabUrl(int position) {
        switch (position) {
            case 0:
                return baseUrl + "/rank-1.html";
            case 1:
                return baseUrl + "/rank-2.html";
            // Positions other than 0 and 1 have no URL.
            default:
                return null;
        }
    }

    @Override
    public void onClick(View v) {
        int currentIndex = viewPager.getCurrentItem();
        switch (v.getId()) {
            case R.id.rbButton0:
                // Tapping the current tab's button forces a reload; tapping the other one switches
                // pages and loads it only if it was never loaded.
                if (currentIndex != 0) {
                    viewPager.setCurrentItem(0, true);
                }
                loadTab(0, currentIndex == 0);
                break;
            case R.id.rbButton1:
                if (currentIndex != 1) {
                    viewPager.setCurrentItem(1, true);
                }
                loadTab(1, currentIndex == 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPackageStateChanged(int state, String packageName, String fileId) {
        // Skips tabs not yet created and those already destroyed.
        for (BrowserTab tab : tabs) {
            if (tab != null && !tab.isDestroyed()) {
                JsBridgeCalls.notifyDownloadState(tab, state, packageName, fileId);
            }
        }
    }

    @Override
    public void onSettingsChanged(String changedKey) {
        for (BrowserTab tab : tabs) {
            if (tab != null && !tab.isDestroyed()) {
                JsBridgeCalls.notifySettingsChanged(tab, changedKey);
            }
        }
    }

    /**
     * 更新UA
     */
    @Override
    public void onNetworkChanged(NetworkType networkType) {
        // The user agent is the app's base string, then "; ", then the environment info appended
        // by AppEnvironmentUtil, and it is applied to every live tab.
        StringBuilder ua = new StringBuilder(app.getUserAgent()).append("; ");
        AppEnvironmentUtil.appendUserAgentInfo(context, ua);
        for (BrowserTab tab : tabs) {
            if (tab != null && !tab.isDestroyed()) {
                tab.getSettings().setUserAgentString(ua.toString());
            }
        }
    }

    @Override
    public void onMessage(PooledMessage message) {
        switch (message.type) {
            case WEBVIEW_JS_DEBUG:
                // Console output is appended as HTML to a debug_output element in tab 0 only, in
                // the form [source#line] message.
                if (tabs[0] != null) {
                    ConsoleMessage msg = (ConsoleMessage) message.data;
                    StringBuilder sb = new StringBuilder();
                    sb.append("var div = document.getElementById('debug_output');")
                            .append(" if (div != undefined) div.innerHTML+='[").append(msg.sourceId()).append('#')
                            .append(msg.lineNumber()).append("] ").append(msg.message())
                            .append("<br/>';");
                    JsBridgeCalls.executeScript(tabs[0], sb.toString(), true);
                }
                break;

            default:
                super.onMessage(message);
                break;
        }
    }

    public int getCurrentIndex() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void onDataSet(Object data) {
        super.onDataSet(data);
        // Reposts the side-menu permission from the pager's current setting whenever data is set.
        eventBus.post(MessageType.CHANGED_SLIDING_MENU_CAN_PAUSE,
                new Pair(viewPager.getIsSlidingMenuEnable(), false),
                3
        );
    }

    /**
     * 是否可以滑动
     *
     * @return true:可以滑动
     */
    public boolean isSlidingEnabled() {
        return viewPager.getIsSlidingMenuEnable();
    }

    /**
     * 页面销毁之前调用destory方法
     */
    @Override
    public void destroyWebViews() {
        for (BrowserTab tab : tabs) {
            if (tab != null && !tab.isDestroyed()) {
                // Each live web view is removed from its parent before being destroyed. The
                // pager's listener and adapter are then cleared so it stops calling back into this
                // page.
                ViewGroup parent = (ViewGroup) tab.getParent();
                if (parent != null) {
                    parent.removeView(tab);
                }
                tab.destroy();
            }
        }

        viewPager.setOnPageChangeListener(null);
        viewPager.setAdapter(null);
    }

    @Override
    public void onTitleClick() {
        int index = getCurrentIndex();
        scrollPage(tabs[index], false);
    }
}
