/*
 * Shows favorite games and favorite bookmarks as two pages of a pager, each built lazily by
 * createView through ViewPagerAdapter. Radio tabs, a sliding indicator and the pager are kept in
 * step by the page-change callbacks. A header button puts the visible sub-page into edit mode. The
 * sub-pages announce edit start and end over the event bus. onMessage then locks or unlocks
 * paging, hides or shows the normal header and records which page is editing. onBackPressed reads
 * that record to end editing before leaving the page.
 */
package cn.brivovia.gamemanager.page;

import android.support.v4.view.ViewPager;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.page.auxiliary.FavoriteViewPager;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.page.auxiliary.ViewFactory;
import cn.brivovia.gamemanager.page.auxiliary.ViewPagerAdapter;

/**
 * 收藏夹页
 * 
 * 
 */
public class FavoritePage extends BasePage implements ViewPager.OnPageChangeListener, View.OnClickListener, 
	MessageListener, ViewFactory {

	/**
	 * Paging is switched off while a sub-page is editing, so the user cannot swipe away mid-edit.
	 */
	private FavoriteViewPager viewPager;

	private RadioButton gamesTab;
	private RadioButton bookmarksTab;

	private View indicatorView;
	/**
	 * Half the screen width. For example, 1080 pixels gives tabs 540 wide.
	 */
	private int tabWidth;
	/**
	 * Left offset that centres the indicator inside one tab. With a 540-pixel tab and a 100-pixel
	 * indicator it is (540 - 100) / 2 = 220.
	 */
	private int indicatorMargin;

	/**
	 * Stays null until createView builds it for its index. onEvent checks for null, while the
	 * other callers use it directly.
	 */
	private FavoriteGamePage gameFragment;
	private FavoriteBookmarkPage bookmarkFragment;

    private Button selectAllButton;
	private View headerNormalView;

	/**
	 * Set by the edit-start messages and never cleared. The editing flag decides whether it still
	 * counts.
	 */
	private BasePage currentEditPage;
	private boolean editing = false;

	/**
	 * Field initializers run after the BasePage constructor returns, so this reads context as that
	 * constructor left it.
	 */
	private Resources resources = context.getResources();

	public FavoritePage(Context context) {
		super(context, R.layout.more_my_favorite_page);
		// The four edit start and done messages all arrive in onMessage.
		eventBus.register(MessageType.FAVORITE_GAME_EDIT, this);
		eventBus.register(MessageType.FAVORITE_BOOKMARK_EDIT, this);
		eventBus.register(MessageType.FAVORITE_GAME_EDIT_DONE, this);
		eventBus.register(MessageType.FAVORITE_BOOKMARK_EDIT_DONE, this);
		initIndicator();
		initViewPager();
		initTabs();
		initViews();
	}

	@Override
	public void onEvent(Object arg) {

		// Events go only to the sub-page currently shown in the pager.
		switch (viewPager.getCurrentItem()) {
		case 0:
			if (gameFragment != null) {
				gameFragment.onEvent(arg);
			}
			break;
		case 1:
			if (bookmarkFragment != null) {
				bookmarkFragment.onEvent(arg);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the header button only when the visible sub-page reports it can be edited. INVISIBLE
	 * keeps its space in the header.
	 */
	private void refreshEditButton() {
		switch (viewPager.getCurrentItem()) {
		case 0:
            if (gameFragment.canEdit()) {
                selectAllButton.setVisibility(View.VISIBLE);
                selectAllButton.setClickable(true);
            } else {
                selectAllButton.setVisibility(View.INVISIBLE);
                selectAllButton.setClickable(false);
            }
			break;
		case 1:
            if (bookmarkFragment.canEdit()) {
                selectAllButton.setVisibility(View.VISIBLE);
                selectAllButton.setClickable(true);
            } else {
                selectAllButton.setVisibility(View.INVISIBLE);
                selectAllButton.setClickable(false);
            }
			break;
		default:
			break;
		}
	}

	@Override
	public void onTitleClick() {
		int currentItem = viewPager.getCurrentItem();
		if (currentItem == 0) {
			gameFragment.onTitleClick();
		} else if (currentItem == 1) {
			bookmarkFragment.onTitleClick();
		}
	}

	private void initViews() {
		headerNormalView = findViewById(R.id.favoriteNormalView);
		TextView titleView = (TextView) findViewById(R.id.tvHeaderBarTitle);
		titleView.setOnClickListener(this);
        titleView.setText("收藏夹");
        findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);

		selectAllButton = (Button) findViewById(R.id.btnSelectAll);
		selectAllButton.setOnClickListener(this);
        selectAllButton.setVisibility(View.VISIBLE);
        // Starts visible and labelled as edit, until refreshEditButton adjusts it for the current
        // page.
        selectAllButton.setText(resources.getText(R.string.edit));
    }

	private void initTabs() {
		gamesTab = (RadioButton) findViewById(R.id.rbFavoriteGames);
		gamesTab.setOnClickListener(this);
		bookmarksTab = (RadioButton) findViewById(R.id.rbFavoriteBookmarks);
		bookmarksTab.setOnClickListener(this);
	}

	private void initViewPager() {
		viewPager = (FavoriteViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);
		// Two pages, with this class as the ViewFactory whose createView supplies each page.
		viewPager.setAdapter(new ViewPagerAdapter(2, this));
	}

	private void initIndicator() {
		indicatorView = findViewById(R.id.topNavIndicator);
		// Example: a screen 1080 pixels wide gives tabWidth 540.
		tabWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
		int defaultWidth = context.getResources().getDimensionPixelSize(R.dimen.nav_indicator_width_2_tab_item);
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) indicatorView.getLayoutParams();
		indicatorMargin = (tabWidth - defaultWidth) / 2;
		p.leftMargin = indicatorMargin;
	}

	/**
	 * Builds the sub-page for an index only once and refreshes the header button when it does. The
	 * stat string is recorded on every call.
	 */
	@Override
	public View createView(int index) {
		View view = null;
		switch (index) {
		case 0:
			if (gameFragment == null) {
				gameFragment = new FavoriteGamePage(context);
				refreshEditButton();
			}
			view = gameFragment.getRootView();
            statsManager.addStat("tab_more`sc`yx`");
			break;
		case 1:
			if (bookmarkFragment == null) {
				bookmarkFragment = new FavoriteBookmarkPage(context);
				refreshEditButton();
			}
			view = bookmarkFragment.getRootView();
            statsManager.addStat("tab_more`sc`shq`");
			break;
		default:
			break;
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btnHeaderBarBack: {
                eventBus.post(MessageType.SLIDING_MENU_REBOUND, null, 3);
            }
            break;
        case R.id.tvHeaderBarTitle: {
            onTitleClick();
        }
            break;
        // For games the button toggles edit mode. For bookmarks it only enters edit mode.
        case R.id.btnSelectAll:
            int currentItem = viewPager.getCurrentItem();
            if (currentItem == 0) {
                gameFragment.toggleEditMode();
            } else if (currentItem == 1) {
                bookmarkFragment.enterEditMode();
            }
            break;
		// Tapping a tab only moves the pager. The checked state is then synced once scrolling
		// settles.
		case R.id.rbFavoriteGames:
			viewPager.setCurrentItem(0);
			break;
		case R.id.rbFavoriteBookmarks:
			viewPager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) indicatorView.getLayoutParams();
		final int w = indicatorView.getWidth();
		int distance = indicatorMargin * 2 + w;
		// distance is one full tab step when w matches the default width. Example: tabWidth 540,
		// margin 220, w 100 gives distance 540. At position 0 with offset 0.5 the margin is 220 +
		// 270 = 490, halfway to 760.
		p.leftMargin = tabWidth * position + indicatorMargin + (int) (distance * positionOffset);
		indicatorView.requestLayout();
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// 滑动停止后刷新编辑按钮并同步选中的标签
		if (state == 0) {
			// A state of 0 is ViewPager.SCROLL_STATE_IDLE.
			refreshEditButton();
			switch (viewPager.getCurrentItem()) {
			case 0:
				// The tab is checked only when it is not checked already.
				if (!gamesTab.isChecked()) {
					gamesTab.setChecked(true);
				}
				break;
			case 1:
				if (!bookmarksTab.isChecked()) {
					bookmarksTab.setChecked(true);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onMessage(PooledMessage message) {
		// Runs for every message, before the type-specific handling below.
		refreshEditButton();
		switch (message.type) {
		case FAVORITE_GAME_EDIT:
			// On edit start, paging is locked, the normal header is hidden and the editing page is
			// remembered.
			viewPager.setEnablePagingForViewPager(false);
			hideGameNormalView();
			currentEditPage = gameFragment;
			this.editing = true;
			break;
		case FAVORITE_BOOKMARK_EDIT:
			viewPager.setEnablePagingForViewPager(false);
			hideBookmarkNormalView();
			currentEditPage = bookmarkFragment;
			this.editing = true;
			break;
		case FAVORITE_GAME_EDIT_DONE:
			// Either done message restores paging and the header. Clearing editing makes
			// onBackPressed ignore currentEditPage.
			viewPager.setEnablePagingForViewPager(true);
			headerNormalView.setVisibility(View.VISIBLE);
			this.editing = false;
			break;
		case FAVORITE_BOOKMARK_EDIT_DONE:
			viewPager.setEnablePagingForViewPager(true);
			headerNormalView.setVisibility(View.VISIBLE);
			this.editing = false;
			break;
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returns true only when a back press ends an edit. Otherwise it asks the sliding menu to
		// rebound, calls exitEditMode on the games page and returns false.
		boolean done = false;
		if (editing && currentEditPage == gameFragment) {
			eventBus.post(MessageType.FAVORITE_GAME_EDIT_DONE, null, 3);
			done = true;
		} else if (editing && currentEditPage == bookmarkFragment) {
			eventBus.post(MessageType.FAVORITE_BOOKMARK_EDIT_DONE, null, 3);
			done = true;
		} else {
			eventBus.post(MessageType.SLIDING_MENU_REBOUND, null, 3);
			gameFragment.exitEditMode();
		}
		return done;
	}

	/**
	 * Both hide helpers hide the same shared header view.
	 */
	private void hideGameNormalView() {
		headerNormalView.setVisibility(View.GONE);
	}

	private void hideBookmarkNormalView() {
		headerNormalView.setVisibility(View.GONE);
	}
}
