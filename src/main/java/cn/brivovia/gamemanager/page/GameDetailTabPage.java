/*
 * Hosts a two-tab pager for one game. Tab 0 shows a GameDetailPage built in the constructor, and
 * tab 1 shows a CommentPage built only when the ViewPagerAdapter asks this page, as its
 * ViewFactory, for view 1. onDataSet stores the game id and loads the detail tab at once, while
 * the comment tab loads on its first selection by button tap or swipe, and each radio button's tag
 * records that its tab has loaded. Bus messages from the detail page's web view set the header
 * title, the comment count in tab 1's label and whether the pager may be swiped. The indicator
 * under the tabs follows the pager's scroll offset.
 */
package cn.brivovia.gamemanager.page;

import android.support.v4.view.ViewPager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.activityauxiliary.CustomViewPager;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.page.auxiliary.ViewFactory;
import cn.brivovia.gamemanager.page.auxiliary.ViewPagerAdapter;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.PathUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏详情页pager容器子类，包裹GameDetailPage和CommentPage，并管理两个详情和评论两个子页面的交互
 */

public class GameDetailTabPage extends WebPageBase implements
        ViewPager.OnPageChangeListener, View.OnClickListener, MessageListener, ViewFactory {

    /**
     * gamePage is built in the constructor; commentPage is built only when the pager first asks
     * for tab 1, so it can be null until then.
     */
    private GameDetailPage gamePage;
    private CommentPage commentPage;

    /**
     * Swiping on this pager is switched by the tab buttons, by page selection and by web messages.
     */
    private CustomViewPager viewPager;
    private View navIndicator;
    private RadioButton tab0Button, tab1Button;

    private TextView titleView;
    /**
     * Half the screen width in pixels, which is one tab's width; used with indicatorMargin to
     * place the indicator.
     */
    private int screenHalfWidth;
    /**
     * Left offset that centers the indicator within one tab, set by updateIndicatorPosition.
     */
    private int indicatorMargin;
    /**
     * Stays null until onDataSet gets non-null data, and ensureTabLoaded passes it to the child
     * pages as it is.
     */
    private String gameId;
    /**
     * Gates GAME_DETAIL_VIEW_PAGE_CAN_SCROLL messages; onPageSelected sets it true for page 0 and
     * false for any other page.
     */
    private boolean topScrollEnabled = true;

    public GameDetailTabPage(Context context) {
        super(context, R.layout.main_game_details_comment_page);
        // Listens for scroll permission from the start; the title and comment-count listeners are
        // added in onDataSet.
        eventBus.register(MessageType.GAME_DETAIL_VIEW_PAGE_CAN_SCROLL, this);
        // createView(0) builds a GameDetailPage itself if gamePage is still null, so the pager can
        // ask for view 0 before the constructor assigns it.
        initIndicator();
        initViewPager();
        initTabButtons();
        initHeaderBar();
        gamePage = new GameDetailPage(context);
    }

    private void initHeaderBar() {
        titleView = (TextView) findViewById(R.id.tvHeaderBarTitle);
        findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
        findViewById(R.id.btnSearch).setOnClickListener(this);
        titleView.setOnClickListener(this);
    }

    private void initTabButtons() {
        tab0Button = (RadioButton) findViewById(R.id.rbButton0);
        tab0Button.setOnClickListener(this);
        tab1Button = (RadioButton) findViewById(R.id.rbButton1);
        tab1Button.setOnClickListener(this);
    }

    private void initViewPager() {
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        // The adapter serves two pages and calls back into createView for each index.
        viewPager.setAdapter(new ViewPagerAdapter(2, this));
    }

    private void initIndicator() {
        navIndicator = findViewById(R.id.topNavIndicator);
        // Must follow the lookup of navIndicator and runs before the pager, which reads
        // screenHalfWidth and indicatorMargin.
        updateIndicatorPosition();
    }

    @Override
    public void onTouchScrollChanged(boolean scrollable, WebView webView) {
        // Ignores calls that arrive before either field is set.
        if (gamePage == null || viewPager == null)
            return;
        // Only the detail tab's web view may toggle pager swiping; other web views are ignored.
        if (gamePage.isWebViewOf(webView)) {
            viewPager.setEnableTouchScrollForViewPager(scrollable);
        }
    }

    @Override
    public void onNetworkChanged(NetworkType networkType) {
    }

    @Override
    public void onPackageStateChanged(int what, String pkg, String saveFileName) {
    }

    @Override
    public void onSettingsChanged(String arg) {
    }

    private void updateIndicatorPosition() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Integer division, so a 1081 px wide screen gives 540.
        screenHalfWidth = metrics.widthPixels / 2;
        int width = context.getResources().getDimensionPixelSize(R.dimen.nav_indicator_width_2_tab_item);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) navIndicator
                .getLayoutParams();
        // Centers the indicator under the first half of the screen; for example a 720 px screen
        // with a 200 px indicator gives (360 - 200) / 2 = 80 px.
        indicatorMargin = (screenHalfWidth - width) / 2;
        lp.leftMargin = indicatorMargin;
        // requestLayout makes the new margin take effect.
        navIndicator.requestLayout();

    }

    @Override
    public void onDataSet(Object data) {

        // These listeners are registered on every call, even when data is null.
        eventBus.register(MessageType.WEBVIEW_EVENT_SET_TITLE, this);
        eventBus.register(MessageType.GAME_DETAIL_SET_COMMENT_COUNT, this);
        // With null data the listeners are still registered, but nothing loads and gameId keeps
        // its earlier value.
        if (data == null)
            return;
        // Compares class names, so a Pair subclass falls to the else branch and the cast to String
        // fails.
        if (data.getClass().getName().equals(Pair.class.getName())) {
            // Only the first element of the Pair is used, as the game id.
            gameId = (String) ((Pair) data).first;
        } else {
            gameId = (String) data;
        }
        // The URL, taken from a Pair or a String, goes to the detail page; tab 0 is marked loaded so
        // ensureTabLoaded will not load it again.
        gamePage.onDataSet(gameId);
        tab0Button.setTag(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterAll also drops the scroll-permission subscription made in the constructor.
        eventBus.unregisterAll(this);
        if (gamePage != null) {
            gamePage.onDestroy();
        }
        if (commentPage != null) {
            commentPage.onDestroy();
        }
        // The listener and adapter are cleared so the pager drops its references to this page.
        viewPager.setOnPageChangeListener(null);
        viewPager.setAdapter(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHeaderBarBack: {
                // The soft keyboard is hidden before the page is popped.
                FileUtil.hideSoftInput(context, viewPager.getWindowToken());
                eventBus.post(MessageType.POP_PAGE, null, 3);
            }
            break;
            case R.id.tvHeaderBarTitle: {
                onTitleClick();
            }
            break;
            case R.id.btnSearch: {
                PathUtil.openSearch();
                statsManager.addStat("btn_newsearch`xqy``");
            }
            break;
            case R.id.rbButton0: {
                // If the item changes, setCurrentItem also leads to onPageSelected, which applies
                // the same swipe setting for page 0.
                viewPager.setCurrentItem(0, true);
                // Tab 0 turns off pager swiping; tab 1 turns it back on.
                viewPager.setForceDisableTouchScroll(true);
                ensureTabLoaded(0);
            }
            break;
            case R.id.rbButton1: {
                viewPager.setCurrentItem(1, true);
                ensureTabLoaded(1);
                viewPager.setForceDisableTouchScroll(false);
            }
            break;
        }
    }

    @Override
    public void onTitleClick() {
        // Title taps go to whichever child page is current; on page 1 this needs commentPage to
        // exist already.
        if (viewPager.getCurrentItem() == 0) {
            gamePage.onTitleClick();
        } else {
            commentPage.onTitleClick();
        }
    }

    /**
     * Loads a tab's content only once, using the button's tag as the loaded flag; a null tag means
     * not yet loaded.
     */
    private void ensureTabLoaded(int tabIndex) {
        switch (tabIndex) {
            case 0: {
                if (tab0Button.getTag() == null) {
                    tab0Button.setTag(true);
                    // On tab 0 this runs only when onDataSet has not set the tag, for example when
                    // its data was null, and then it passes the current gameId, which may be null.
                    gamePage.onDataSet(gameId);
                }
            }
            break;
            case 1: {
                if (tab1Button.getTag() == null) {
                    tab1Button.setTag(true);
                    // commentPage is only built by createView(1), so this must not run before the
                    // pager has asked for that view.
                    commentPage.onDataSet(gameId);
                }
            }
            break;
        }
    }

    @Override
    public View createView(int index) {
        // Any index other than 0 or 1 returns null.
        View view = null;
        switch (index) {
            case 0: {
                // gamePage is normally set by the constructor, so this branch builds one only if
                // it is null.
                if (gamePage == null) {
                    gamePage = (new GameDetailPage(context));
                }
                view = gamePage.getRootView();
                // The stat is logged each time the adapter asks for a view, not each time the tab
                // is shown.
                statsManager.addStat("tab_game`xq``");
            }
            break;
            case 1: {
                if (commentPage == null) {
                    commentPage = (new CommentPage(context));
                }
                view = commentPage.getRootView();
                statsManager.addStat("tab_game`pl``");
            }
            break;
        }
        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        ViewGroup.MarginLayoutParams indicatorParams = (ViewGroup.MarginLayoutParams) navIndicator
                .getLayoutParams();

        // Slides the indicator with the swipe; for example position 0, offset 0.5, width 200 and
        // margin 80 give 0 + 80 + (200 + 160) * 0.5 = 260.
        int indicatorLeftMargin = screenHalfWidth * position + indicatorMargin
                + (int) ((navIndicator.getWidth() + indicatorMargin * 2) * positionOffset);
        // When the indicator has its dimension width, width plus twice the margin equals
        // screenHalfWidth, so a full offset moves it exactly one tab; at page 1 with offset 0 it
        // sits at screenHalfWidth + indicatorMargin.
        indicatorParams.leftMargin = indicatorLeftMargin;
        navIndicator.requestLayout();
    }

    @Override
    public void onPageSelected(int position) {
        // Swiping and topScrollEnabled are on only on tab 0; topScrollEnabled decides whether web
        // messages may change swiping.
        if (position == 0) {
            viewPager.setForceDisableTouchScroll(true);
            viewPager.setNeedObtain(true);
            topScrollEnabled = true;
        } else {
            viewPager.setForceDisableTouchScroll(false);
            viewPager.setNeedObtain(false);
            topScrollEnabled = false;
            // Relies on commentPage having been built by createView(1) before page 1 is selected.
            commentPage.browserTab.requestFocus();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // State 0 means the pager is idle after a swipe; the radio button is synced then, and the
        // tab is loaded if it was not yet.
        if (state == 0) {
            // The keyboard is hidden once a swipe settles.
            FileUtil.hideSoftInput(context, viewPager.getWindowToken());
            switch (viewPager.getCurrentItem()) {
                case 0: {
                    // After a button tap the button is already checked, so this branch runs only
                    // for a swipe and does not repeat the tap's loading.
                    if (!tab0Button.isChecked()) {
                        tab0Button.setChecked(true);
                        ensureTabLoaded(0);
                    }
                }
                break;
                case 1: {
                    if (!tab1Button.isChecked()) {
                        tab1Button.setChecked(true);
                        ensureTabLoaded(1);
                        // Matches the rbButton1 tap, where tab 1 allows swiping.
                        viewPager.setForceDisableTouchScroll(false);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void destroyWebViews() {
    }

    @Override
    public void onMessage(PooledMessage message) {
        switch (message.type) {
            case WEBVIEW_EVENT_SET_TITLE: {
                // Titles from any other web view, such as the comment page's, are ignored.
                if (gamePage.isWebViewOf((WebView) message.extra)) {
                    titleView.setText((String) message.data);
                }
            }
            break;
            case GAME_DETAIL_SET_COMMENT_COUNT: {
                if (gamePage.isWebViewOf((WebView) message.extra)) {
                    // For example, data with count 12 gives the comment label with (12) appended.
                    int count = 0;
                    try {
                        // A missing or bad count leaves 0, which shows the label with no number.
                        count = ((JSONObject) message.data).getInt("count");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (count == 0) {
                        tab1Button.setText("玩家评论");
                    } else {
                        tab1Button.setText("玩家评论(" + count + ")");
                    }
                }
            }
            // no break: the same data also goes through the isDisable check below
            case GAME_DETAIL_VIEW_PAGE_CAN_SCROLL: {
                // The data must be a JSONObject, or the cast throws.
                JSONObject data = (JSONObject) message.data;
                // Web-driven swipe locking applies only while tab 0 is current; a message without
                // isDisable changes nothing.
                if (this.topScrollEnabled && data.has("isDisable")) {
                    try {
                        boolean isDisable = data.getBoolean("isDisable");
                        viewPager.setForceDisableTouchScroll(isDisable);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            default: {
                // Any other message type goes to the base class handler.
                super.onMessage(message);
            }
            break;
        }
    }
}
