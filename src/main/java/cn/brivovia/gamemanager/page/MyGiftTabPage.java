/*
 * Hosts three gift pages in a pager with a sliding indicator, plus a header with back, title and
 * edit buttons and a clear-data notice. Construction builds the views and starts a gift status
 * sync when a network is available. Until MY_GIFT_DATA_SYNC_DONE arrives, the pager stays hidden
 * and has no adapter. Child pages are created lazily by createView and reused, and lifecycle,
 * title and event calls reach only the child on the current page. Edit messages lock paging and
 * swap the header, and the editing flag decides what back does.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.page.auxiliary.MyGiftViewPager;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.install.GiftStatusSync;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.page.auxiliary.ViewFactory;
import cn.brivovia.gamemanager.page.auxiliary.ViewPagerAdapter;

/**
 * 我的礼包
 */
public class MyGiftTabPage extends BasePage implements ViewPager.OnPageChangeListener, View.OnClickListener, MessageListener, ViewFactory {

    private RadioButton gotGiftRadio; // 已领礼包
    private RadioButton rushGiftRadio; // 抢号礼包
    private RadioButton bookGiftRadio; // 预定礼包

    private Button selectAllButton; // 全选

    private View topNavIndicator; //指示器
    private int tabWidth; // 每个tab的宽度
    private int indicatorOffset; // 指示器距离tab两边的距离

    private MyGiftViewPager viewPager; // viewPaper

    /**
     * These three are null until createView first builds them, so the forwarding code checks them
     * before calling.
     */
    private GotGiftPage gotGiftPage = null; // 已领礼包
    private DredgeGiftPage rushGiftPage = null; // 抢号礼包
    private MyGiftPage bookGiftPage = null; // 预定礼包
    /**
     * Changed only by the MY_GIFT_EDIT and MY_GIFT_EDIT_DONE messages; updateHeaderState and
     * onBackPressed read it.
     */
    private boolean editing = false; // 编辑状态

    private View normalView; // 正常情况下的头部UI

    private View clearNoticePanel; // 显示帮助信息

    private View syncLoadingView; // 数据刷新的提示

    /**
     * Field initializer runs after the superclass constructor, so context must already be set by
     * BasePage at this point.
     */
    private Resources resources = context.getResources();

    public MyGiftTabPage(Context context) {
        super(context, R.layout.more_my_gift_page);

        // Order matters: the indicator, pager and radios must exist before initHeaderBar and
        // loadGiftData, because showLoading touches selectAllButton, the radios and viewPager.
        initIndicator();
        initPagerViews();
        initRadioButtons();
        initHeaderBar();

        // Registered before the sync starts, so a sync that finishes before onDataSet is heard.
        eventBus.register(MessageType.MY_GIFT_DATA_SYNC_DONE, this);
        // Must run after the header, radios and pager are found, since showLoading changes all of
        // them.
        loadGiftData();
    }

    @Override
    public void onDataSet(Object arg) {
        // The edit and load messages are subscribed each time data is set; onDestroy unregisters
        // all four types.
        eventBus.register(MessageType.MY_GIFT_EDIT, this);
        eventBus.register(MessageType.MY_GIFT_EDIT_DONE, this);
        eventBus.register(MessageType.MY_GIFT_DATA_SYNC_DONE, this);
        eventBus.register(MessageType.MY_GIFT_DATA_LOAD_DONE, this);

        // Only the visible child receives the data; a child not yet built is skipped.
        int position = viewPager.getCurrentItem();
        if (position == 0) {
            if (gotGiftPage != null) {
                gotGiftPage.onDataSet(arg);
            }
        } else if (position == 1) {
            if (rushGiftPage != null) {
                rushGiftPage.onDataSet(arg);
            }
        } else if (position == 2) {
            if (bookGiftPage != null) {
                bookGiftPage.onDataSet(arg);
            }
        }
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(MessageType.MY_GIFT_EDIT, this);
        eventBus.unregister(MessageType.MY_GIFT_EDIT_DONE, this);
        eventBus.unregister(MessageType.MY_GIFT_DATA_SYNC_DONE, this);
        eventBus.unregister(MessageType.MY_GIFT_DATA_LOAD_DONE, this);

        // Only the child on the current tab is destroyed; children created for other tabs are not
        // told.
        int position = viewPager.getCurrentItem();
        if (position == 0) {
            if (gotGiftPage != null) {
                gotGiftPage.onDestroy();
            }
        } else if (position == 1) {
            if (rushGiftPage != null) {
                rushGiftPage.onDestroy();
            }
        } else if (position == 2) {
            if (bookGiftPage != null) {
                bookGiftPage.onDestroy();
            }
        }
    }

    @Override
    public void onEvent(Object arg) {
        // Forwards to the visible child only, with the same null guard as onDataSet.
        int position = viewPager.getCurrentItem();
        if (position == 0) {
            if (gotGiftPage != null) {
                gotGiftPage.onEvent(arg);
            }
        } else if (position == 1) {
            if (rushGiftPage != null) {
                rushGiftPage.onEvent(arg);
            }
        } else if (position == 2) {
            if (bookGiftPage != null) {
                bookGiftPage.onEvent(arg);
            }
        }
    }

    /**
     * 用于判断某一布局的显示与隐藏
     */
    private void updateHeaderState() {
        // Decides the header state from the current tab: select-all and the clear notice show only
        // when that tab has items, and the notice also hides while editing. An index outside 0..2
        // is treated as empty.
        boolean listIsHasItems = true; // 根据当前子页面的值，有数据，显示全选和帮助；没有数据时隐藏全选和帮助

        int index = viewPager.getCurrentItem();
        switch (index) {
            case 0:
                // A page that has not been built counts as having no items.
                listIsHasItems = gotGiftPage != null && gotGiftPage.hasItems();
                break;
            case 1:
                listIsHasItems = rushGiftPage != null && rushGiftPage.hasItems();
                break;
            case 2:
                listIsHasItems = bookGiftPage != null && bookGiftPage.hasItems();
                break;

            default:
                listIsHasItems = false;
                break;
        }

        if (listIsHasItems) {
            selectAllButton.setVisibility(View.VISIBLE);
            if (editing) {
                clearNoticePanel.setVisibility(View.GONE);
            } else {
                clearNoticePanel.setVisibility(View.VISIBLE);
            }
        } else {
            selectAllButton.setVisibility(View.GONE);
            clearNoticePanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTitleClick() {
    	int viewPagerIndex = viewPager.getCurrentItem();
        // Each branch also requires the page to exist, so a click before the page is built does
        // nothing.
        if (viewPagerIndex == 0 && gotGiftPage != null) {
            gotGiftPage.onTitleClick();
        } else if (viewPagerIndex == 1 && rushGiftPage != null) {
            rushGiftPage.onTitleClick();
        } else if (viewPagerIndex == 2 && bookGiftPage != null) {
            bookGiftPage.onTitleClick();
        }
    }

    // =================================================================================
    //                                 初始化面板
    // =================================================================================

    /**
     * 初始化头部面板
     */
    private void initHeaderBar() {
        // This container is hidden while editing and shown again when editing ends.
        normalView = findViewById(R.id.myGiftNormalView); // 普通情况下的容器

        TextView titleView = (TextView) findViewById(R.id.tvHeaderBarTitle);
        titleView.setOnClickListener(this);
        titleView.setText("我的礼包");

        // 初始化Button的Header面板
        findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
        selectAllButton = (Button) findViewById(R.id.btnSelectAll);
        selectAllButton.setOnClickListener(this);
        // Starts visible; later updateHeaderState calls hide it when the current page is empty.
        selectAllButton.setVisibility(View.VISIBLE);
        // Although held as selectAllButton, it is labelled with the edit string and its click
        // starts edit mode on the current page.
        selectAllButton.setText(resources.getText(R.string.edit));

        // 初始化清空数据提示
        clearNoticePanel = findViewById(R.id.llClearDataNoticePanel);
    }

    /**
     * 初始化顶部tab
     */
    private void initRadioButtons() {
        gotGiftRadio = (RadioButton) findViewById(R.id.rbGotGift);
        gotGiftRadio.setOnClickListener(this);
        rushGiftRadio = (RadioButton) findViewById(R.id.rbRushGift);
        rushGiftRadio.setOnClickListener(this);
        bookGiftRadio = (RadioButton) findViewById(R.id.rbBookGift);
        bookGiftRadio.setOnClickListener(this);
    }

    /**
     * 初始化PagerViews
     */
    private void initPagerViews() {
        // Shown by showLoading(true) in place of the pager while the sync runs.
        syncLoadingView = findViewById(R.id.sync_loading);
        // Cast to MyGiftViewPager because edit mode needs setEnablePagingForViewPager.
        viewPager = (MyGiftViewPager) findViewById(R.id.viewPager);
    }

    /**
     * 初始化指示器
     */
    private void initIndicator() {
        topNavIndicator = findViewById(R.id.topNavIndicator);

        // Tabs split the screen width in three; for example 1080 px gives tabWidth 360.
        tabWidth = context.getResources().getDisplayMetrics().widthPixels / 3;

        int indicatorWidth = context.getResources().getDimensionPixelSize(R.dimen.nav_indicator_width_3_tab_item);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) topNavIndicator.getLayoutParams();
        // Centers the indicator inside the first tab: with tabWidth 360 and an indicator 120 px
        // wide the offset is 120.
        indicatorOffset = (tabWidth - indicatorWidth) / 2;
        // Only the initial position is set here; onPageScrolled recomputes the margin from the
        // same offset afterwards.
        lp.leftMargin = indicatorOffset;
    }

    /**
     * Pages are built once per tab and reused; a stat is recorded each time the adapter asks for a
     * view, not only on first creation.
     */
    @Override
    public View createView(int viewIndex) {
        // Stays null for an index outside 0..2, so that case returns null.
        View view = null;
        switch (viewIndex) {
            case 0:
                if (gotGiftPage == null) {
                    gotGiftPage = new GotGiftPage(context);
                }
                view = gotGiftPage.getRootView();
                statsManager.addStat("tab_mygifts`lh``");
                break;

            case 1:
                if (rushGiftPage == null) {
                    rushGiftPage = new DredgeGiftPage(context);
                }
                view = rushGiftPage.getRootView();
                statsManager.addStat("tab_mygifts`th``");
                break;
            case 2:
                if (bookGiftPage == null) {
                    bookGiftPage = new MyGiftPage(context);
                }
                view = bookGiftPage.getRootView();
                statsManager.addStat("tab_mygifts`yd``");
                break;
        }
        return view;
    }

    // =================================================================================
    //                                 事件回掉
    // =================================================================================

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnHeaderBarBack: // 头部返回Button
                // Back in the header does not go through onBackPressed, so it rebounds the menu
                // even while editing.
                eventBus.post(MessageType.SLIDING_MENU_REBOUND, null, 3);
                break;
            case R.id.tvHeaderBarTitle: // 头部标题Btn
                onTitleClick();
                break;
            // Assumes the current tab's page exists; the button is only visible after
            // updateHeaderState found items there. The book tab toggles edit mode instead of only
            // entering it.
            case R.id.btnSelectAll: // 编辑
                if (viewPager.getCurrentItem() == 0) {
                    gotGiftPage.enterEditMode();
                } else if (viewPager.getCurrentItem() == 1) {
                    rushGiftPage.enterEditMode();
                } else if (viewPager.getCurrentItem() == 2) {
                    bookGiftPage.switchEditMode();
                }
                break;
            case R.id.rbGotGift: // 已领礼包
                // Switching the page triggers onPageSelected, which refreshes that child; the
                // radio check itself is corrected once scrolling settles.
                viewPager.setCurrentItem(0);
                break;
            case R.id.rbRushGift: // 抢号礼包
                viewPager.setCurrentItem(1);
                break;
            case R.id.rbBookGift:
                viewPager.setCurrentItem(2); // 预定礼包
                break;

        }
    }

    /**
     * 根据页面滑动的位置和偏移计算指示器的左边距
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // arg0 is the left page index and arg1 the fraction scrolled toward the next page. The
        // added distance is 2*offset + indicator width, which equals tabWidth when the measured
        // width matches the dimen; for example tab 0 at 0.5 with offset 120 and width 120 gives
        // 120 + 180 = 300.
        int offset = indicatorOffset + tabWidth * arg0;
        offset += (int) (((float) (indicatorOffset * 2 + topNavIndicator.getWidth())) * arg1);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) topNavIndicator.getLayoutParams();
        lp.leftMargin = offset;
        // Without requestLayout the new leftMargin would not be applied.
        topNavIndicator.requestLayout();
    }

    @Override
    public void onPageSelected(int position) {
        // A selected page refreshes its list through onEvent(null) so data changed on another tab
        // shows up.
        switch (position) {
            case 0:
                if (gotGiftPage != null) {
                    // A page that was never built has nothing to refresh and is skipped.
                    gotGiftPage.onEvent(null);
                }
                break;
            case 1:
                if (rushGiftPage != null) {
                    rushGiftPage.onEvent(null);
                }
                break;
            case 2:
                if (bookGiftPage != null) {
                    bookGiftPage.onEvent(null);
                }
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // 1.初始化Services
        // 2.初始化导航焦点
        if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
            // Runs only when scrolling settles, so the header and the radio check follow the final
            // page rather than every intermediate one.
            updateHeaderState();
            switch (viewPager.getCurrentItem()) {
                case 0:
                    if (!gotGiftRadio.isChecked()) { // 页面滑动中，可能点击了上面的RadioBtn
                        gotGiftRadio.setChecked(true);
                    }
                    break;
                case 1:
                    if (!rushGiftRadio.isChecked()) {
                        rushGiftRadio.setChecked(true);
                    }
                    break;
                case 2:
                    if (!bookGiftRadio.isChecked()) {
                        bookGiftRadio.setChecked(true);
                    }
                    break;
            }
        }
    }

    @Override
    public void onMessage(PooledMessage message) {
        switch (message.type) {
            // Edit mode locks paging so the selection cannot move to another tab, and hides the
            // normal header.
            case MY_GIFT_EDIT: // 编辑模式
                editing = true;
                updateHeaderState(); // 重新调整头部UI
                viewPager.setEnablePagingForViewPager(false); // 关闭页面滑动
                normalView.setVisibility(View.GONE); // 隐藏普通情况下的头部UI
                statsManager.addStat("btn_edit`gd_wdlb``");
                break;
            case MY_GIFT_EDIT_DONE: // 完成模式
                editing = false;
                updateHeaderState();
                // Reverses MY_GIFT_EDIT: paging comes back and the normal header is shown again.
                viewPager.setEnablePagingForViewPager(true);
                normalView.setVisibility(View.VISIBLE);
                break;
            case MY_GIFT_DATA_SYNC_DONE: // 数据刷新完成
                // Hiding the loading view also installs a fresh adapter and reattaches the page
                // listener.
                showLoading(false);
                break;
            // Loaded data can change whether the current tab is empty, so header visibility is
            // recomputed.
            case MY_GIFT_DATA_LOAD_DONE: // 数据加载完成
                updateHeaderState();
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean consumed = false;
        // Back leaves edit mode first and reports the press as consumed; otherwise the sliding
        // menu is asked to rebound and false is returned.
        if (editing) { // 编辑模式下，结束编辑
            // The flag is not cleared here; the MY_GIFT_EDIT_DONE handler clears it when the
            // message arrives.
            eventBus.post(MessageType.MY_GIFT_EDIT_DONE, null, 3);
            consumed = true;
        } else { // 其他情况下，关闭SlideMenu
            eventBus.post(MessageType.SLIDING_MENU_REBOUND, null, 3);
        }

        return consumed;
    }

    /**
     * 数据刷新
     */
    private void loadGiftData() {
        // Without a network no sync runs, so the pager is shown at once; with a network it appears
        // only after MY_GIFT_DATA_SYNC_DONE arrives.
        if (this.app.getNetworkType() != NetworkType.UNAVAILABLE) {
            showLoading(true);
            // The runnable is given this page; the pager stays hidden until the done message
            // reaches onMessage.
            GiftStatusSync.runSceneSync(app, new MyGiftSyncRunnable(this));
        } else {
            showLoading(false);
        }
    }

    /**
     * 同步数据时显示加载提示并禁用ViewPager和tab；同步结束后隐藏提示并恢复
     */
    private void showLoading(boolean flag) {
        if (flag) {
            syncLoadingView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            // The edit button is hidden while loading, because no child page is shown.
            selectAllButton.setVisibility(View.GONE);
            // Tabs are disabled so a click cannot call setCurrentItem on a pager that has no
            // adapter.
            gotGiftRadio.setEnabled(false);
            rushGiftRadio.setEnabled(false);
            bookGiftRadio.setEnabled(false);
            // Dropping the adapter while loading means child pages are not requested until a fresh
            // adapter is set; clearing the listener stops indicator and header updates meanwhile.
            viewPager.setAdapter(null);
            viewPager.setOnPageChangeListener(null);
        } else {
            syncLoadingView.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            // The edit button becomes visible whether or not the page has items; a later idle
            // scroll or load-done message runs updateHeaderState and corrects it.
            selectAllButton.setVisibility(View.VISIBLE);
            gotGiftRadio.setEnabled(true);
            rushGiftRadio.setEnabled(true);
            bookGiftRadio.setEnabled(true);
            // A new three-page adapter is created each time loading ends.
            viewPager.setAdapter(new ViewPagerAdapter(3, this));
            // Reattaching the listener resumes indicator movement and header updates.
            viewPager.setOnPageChangeListener(this);
        }
    }
}
