/*
 * Hosts two sub-pages, downloaded packages (index 0) and packet management (index 1), in a
 * two-item pager under a header bar and two radio tabs. The sub-pages are built in onDataSet, so
 * createView, onResume, onDestroy, onBackPressed and onTitleClick all rely on it having run.
 * Swipes slide the tab underline continuously and check the matching tab when idle, while tab
 * clicks set the page. Edit-mode messages from the packages page hide the bars, lock swiping and
 * toggle the header's edit button, but only while page 0 is showing.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.activityauxiliary.CustomViewPager;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.page.auxiliary.ViewFactory;
import cn.brivovia.gamemanager.page.auxiliary.ViewPagerAdapter;

public class SpaceManagerPage extends BasePage implements ViewPager.OnPageChangeListener, View.OnClickListener,
        MessageListener, ViewFactory {
    private RadioButton pkgsTab;

    private RadioButton packetTab;

    private CustomViewPager viewPager;

    private View topIndicator;

    private int tabWidth;

    private int indicatorOffset;

    private DownloadedPkgsPage pkgsPage;

    private PacketManagerPage packetPage;

    private Button selectAllButton;

    private RelativeLayout tabLayout;

    private View topBar;

    private Resources resources;

    public SpaceManagerPage(Context context) {
        super(context, R.layout.main_space_manager_page);
        // Registration lets onMessage receive the packages page's edit-mode and edit-enabled
        // changes.
        eventBus.register(MessageType.SPACE_MANAGER_PKGS_EDIT_MODE, this);
        eventBus.register(MessageType.SPACE_MANAGER_PKGS_EDIT_ENABLED, this);

        resources = this.context.getResources();
        initHeaderBar();
        initIndicator();
        initPager();
        initTabs();
    }

    private void initHeaderBar() {
        topBar = findViewById(R.id.mTopBar);
        TextView title = (TextView) findViewById(R.id.tvHeaderBarTitle);
        title.setText("包管理");
        title.setOnClickListener(this);

        findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
        selectAllButton = (Button) findViewById(R.id.btnSelectAll);
        selectAllButton.setOnClickListener(this);
        // The edit button starts hidden and disabled until a SPACE_MANAGER_PKGS_EDIT_ENABLED
        // message with true arrives while page 0 is current.
        selectAllButton.setVisibility(View.INVISIBLE);
        selectAllButton.setEnabled(false);
        selectAllButton.setText(resources.getText(R.string.edit));

        tabLayout = (RelativeLayout) findViewById(R.id.tabLayout);
    }

    private void initTabs() {
        pkgsTab = (RadioButton) findViewById(R.id.rbPkgsPage);
        pkgsTab.setOnClickListener(this);
        packetTab = (RadioButton) findViewById(R.id.rbPacketManagerPage);
        packetTab.setOnClickListener(this);
    }

    private void initPager() {
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(new ViewPagerAdapter(2, this));
    }

    private void initIndicator() {
        topIndicator = findViewById(R.id.topNavIndicator);
        // Each tab takes half the screen width and the underline is centred in it: 1080 px wide
        // with a 100 px underline gives tabWidth 540 and indicatorOffset (540 - 100) / 2 = 220.
        tabWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
        int indicatorWidth = context.getResources().getDimensionPixelSize(R.dimen.nav_indicator_width_2_tab_item);
        ViewGroup.MarginLayoutParams indicatorLayoutParams = (ViewGroup.MarginLayoutParams) topIndicator
                .getLayoutParams();
        indicatorOffset = (tabWidth - indicatorWidth) / 2;
        indicatorLayoutParams.leftMargin = indicatorOffset;
    }

    @Override
    public void onDestroy() {
        pkgsPage.onDestroy();
        packetPage.onDestroy();
    }

    @Override
    public void onResume() {
        pkgsPage.onResume();
        packetPage.onResume();
    }

    @Override
    public boolean onBackPressed() {
        // On the packages page, Back first stops an external-storage scan, else leaves edit mode,
        // each consuming the press; otherwise it posts SLIDING_MENU_REBOUND and returns false so
        // the caller handles it.
        if (viewPager.getCurrentItem() == 0) {
            if (pkgsPage.isScanning()) {
                eventBus.post(MessageType.STOP_SCANNING_EXTERNAL_STORAGE, true, 3);
                return true;
            } else if (pkgsPage.isInEditMode()) {
                pkgsPage.exitEditMode();
                return true;
            }
        }
        eventBus.post(MessageType.SLIDING_MENU_REBOUND, null, 3);
        return false;
    }

    /**
     * Slides the underline with the pager: margin = offset + tabWidth × position + fraction × (2 ×
     * offset + underline width). With the numbers above, position 0 at fraction 0.5 gives 220 + 0
     * + 0.5 × 540 = 490, halfway between 220 and the second tab's 760.
     */
    @Override
    public void onPageScrolled(int position, float arg1, int arg2) {
        ((ViewGroup.MarginLayoutParams) topIndicator
                .getLayoutParams()).leftMargin = indicatorOffset + tabWidth * position + ((int) (arg1 * (indicatorOffset * 2
                + topIndicator.getWidth())));
        topIndicator.requestLayout();
    }

    @Override
    public void onPageSelected(int position) {
        // Page 1 removes the edit button from layout and asks for a packet scan each time it is
        // selected; page 0 shows the button again.
        if (position == 1) {
            selectAllButton.setVisibility(View.GONE);
            app.getEventDispatcher().post(MessageType.START_SCANNING_PACKET, null, 3);
        } else if (position == 0) {
            selectAllButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // Checking the tab only once the pager is idle keeps the radio tabs in step with swipes.
        if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
            selectTabForPage();
        }
    }

    @Override
    public View createView(int position) {
        // Positions other than 0 and 1 return null.
        View view = null;
        switch (position) {
            case 0:
                view = pkgsPage.getRootView();
                break;
            case 1:
                view = packetPage.getRootView();
                break;
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHeaderBarBack:
                // The back button ignores onBackPressed's result, so it gets only the side
                // effects.
                onBackPressed();
                break;
            case R.id.tvHeaderBarTitle:
                onTitleClick();
                break;
            case R.id.btnSelectAll:
                // The edit button acts only on the packages page, where it toggles edit mode.
                if (viewPager.getCurrentItem() == 0)
                    pkgsPage.toggleEditMode();
                break;
            case R.id.rbPkgsPage:
                viewPager.setCurrentItem(0);
                // Records a stat for the tab click; moving the pager above triggers onPageSelected
                // as well.
                statsManager.addStat("tab_more`ccgl`azbgl`");
                break;
            case R.id.rbPacketManagerPage:
                viewPager.setCurrentItem(1);
                statsManager.addStat("tab_more`ccgl`sjbgl`");
                break;
        }
    }

    private void selectTabForPage() {
        switch (viewPager.getCurrentItem()) {
            case 0:
                if (!pkgsTab.isChecked()) {
                    pkgsTab.setChecked(true);
                }
                break;
            case 1:
                if (!packetTab.isChecked()) {
                    packetTab.setChecked(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataSet(Object data) {
        // Sub-pages are created once and then only refreshed, each with null data, on later calls.
        if (pkgsPage == null) {
            pkgsPage = new DownloadedPkgsPage(context);
        }

        if (packetPage == null) {
            packetPage = new PacketManagerPage(context);
        }
        pkgsPage.onDataSet(null);
        packetPage.onDataSet(null);
    }

    @Override
    public void onMessage(PooledMessage message) {
        switch (message.type) {
            case SPACE_MANAGER_PKGS_EDIT_MODE:
                // Edit-mode messages are ignored unless page 0 is current. Entering hides the tab
                // row and top bar and disables touch swiping, so the user stays on the packages
                // page until edit mode ends.
                if (viewPager.getCurrentItem() == 0) {
                    boolean entered = (Boolean)message.data;

                    if (entered) {
                        viewPager.setForceDisableTouchScroll(true);
                        tabLayout.setVisibility(View.GONE);
                        topBar.setVisibility(View.GONE);
                    } else {
                        viewPager.setForceDisableTouchScroll(false);
                        tabLayout.setVisibility(View.VISIBLE);
                        topBar.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case SPACE_MANAGER_PKGS_EDIT_ENABLED:
                if (viewPager.getCurrentItem() == 0) {
                    boolean enabled = (Boolean)message.data;

                    // INVISIBLE, unlike the GONE set for page 1, keeps the button's space in the
                    // header.
                    if (enabled) {
                        selectAllButton.setVisibility(View.VISIBLE);
                    } else {
                        selectAllButton.setVisibility(View.INVISIBLE);
                    }
                    selectAllButton.setEnabled(enabled);
                }
                break;
        }
    }

    @Override
    public void onTitleClick() {
        int currentPage = viewPager.getCurrentItem();
        // Title taps are forwarded to whichever sub-page is showing.
        if (currentPage == 0) {
            pkgsPage.onTitleClick();
        } else if (currentPage == 1) {
            packetPage.onTitleClick();
        }
    }
}
