/*
 * Hosts a two-page pager that switches between the all-games list and the upgradable-games list.
 * As the user swipes or taps, it moves an underline indicator and keeps two radio buttons in step.
 * The constructor wires the indicator, pager and buttons and subscribes to upgrade-count messages,
 * which rewrite the second button's label. The two child pages are built in onDataSet and then
 * receive lifecycle, back, title-click and data calls from this page. The pager's adapter obtains
 * their root views through createView. Each page selection posts whether the first page is showing
 * and can trigger a rescan of installed games.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.RadioButton;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.page.auxiliary.ViewFactory;
import cn.brivovia.gamemanager.page.auxiliary.ViewPagerAdapter;

/**
 * 我的游戏页面
 */
public class MyGamesTabPage extends BasePage implements ViewPager.OnPageChangeListener, OnClickListener, MessageListener, ViewFactory {
	
	private ViewPager viewPager;
	private View topNavIndicator;
	/** 左侧indicator距离屏幕左侧的距离 */
	private int indicatorOffset;
	/** 屏幕宽度一半 */
	private int screenHalfWidth; 
	
	/**
	 * Built on the first onDataSet call and kept afterwards; null before that.
	 */
	private MyGamesPage allGamesPage;
	private MyGamesUpgradePage upgradablePage;
	
	private RadioButton allGamesButton;
	private RadioButton upgradableGamesButton;
	
	/**
	 * Starts true because the pager opens on page 0; onPageSelected keeps it current and it is
	 * what the CHANGED_SLIDING_MENU_CAN_PAUSE post carries.
	 */
	private boolean onAllGamesTab = true;
	/**
	 * Set when the upgradable page is selected and read when the first page is selected again.
	 */
	private boolean pendingRefresh = false;
	
	/**
	 * Sub-pages are created in onDataSet, not here, so lifecycle and createView calls before
	 * onDataSet would dereference null pages.
	 */
	public MyGamesTabPage(Context context) {
		super(context, R.layout.main_my_games_page);
		
		initIndicator();
		initViewPager();
		bindTabButtons();		
		
		// Only the upgrade count is subscribed; its payload must be an Integer, since onMessage
		// unboxes it directly.
		eventBus.register(MessageType.UPDATE_UPGRADE_APP_COUNT, this);
	}
	
	@Override
	public void onMessage(PooledMessage message) {
		switch (message.type) {
		case UPDATE_UPGRADE_APP_COUNT:
			int count = (Integer) message.data;
			showUpgradableCount(count);
			break;
		}
	}
	
	private void showUpgradableCount(int count) {
		// Zero or a negative count falls back to the plain label, so the bracketed number appears
		// only for positive counts.
		if (count > 0) {
			SpannableStringBuilder s = new SpannableStringBuilder("可更新游戏(" + count + ")");
			// Span starts at index 5, just after the five-character prefix, so "(n)" is drawn red;
			// e.g. count 3 gives "可更新游戏(3)" with "(3)" in red.
			s.setSpan(new ForegroundColorSpan(0xffff0000), 5, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			upgradableGamesButton.setText(s);
		} else {
			upgradableGamesButton.setText("可更新游戏"); 
		}
	}
	
	private void bindTabButtons() {
		allGamesButton = (RadioButton) this.findViewById(R.id.rbAllGames);
		allGamesButton.setOnClickListener(this);
		
		upgradableGamesButton = (RadioButton) this.findViewById(R.id.rbUpgradableGames);
		upgradableGamesButton.setOnClickListener(this);
	}

	private void initViewPager() {
		viewPager = (ViewPager) this.findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);
		
		// The adapter is told there are 2 pages and gets this page as its ViewFactory, whose
		// createView returns the child pages' root views.
		ViewPagerAdapter adapter = new ViewPagerAdapter(2, this);
		viewPager.setAdapter(adapter);
	}
	
	private void initIndicator() {
		topNavIndicator = this.findViewById(R.id.topNavIndicator);
		// Each tab takes half the screen, and that half-width is also the distance the indicator
		// travels per page.
		screenHalfWidth = this.context.getResources().getDisplayMetrics().widthPixels / 2;
		
		int indicatorWidth = this.context.getResources().getDimensionPixelSize(R.dimen.nav_indicator_width_2_tab_item);
		
		MarginLayoutParams indicatorLayoutParams = (MarginLayoutParams) this.topNavIndicator.getLayoutParams();
		// Centers the indicator within the left half; e.g. width 720 gives half 360, and indicator
		// 100 gives offset (360-100)/2 = 130.
		indicatorOffset = (screenHalfWidth - indicatorWidth) / 2;
		indicatorLayoutParams.leftMargin = indicatorOffset;
	}
	
	@Override
	public void onDestroy() {
		// Both children are destroyed whichever tab is showing.
		allGamesPage.onDestroy();
		upgradablePage.onDestroy();
	}
	
	@Override
	public void onResume() {
		allGamesPage.onResume();
		upgradablePage.onResume();
	}
	
	@Override
	public boolean onBackPressed() {
		// Back is offered only to the all-games page, even while the upgradable tab is showing.
		return allGamesPage.onBackPressed();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		MarginLayoutParams indicatorLayoutParams = (MarginLayoutParams) this.topNavIndicator.getLayoutParams();
		// During a drag the margin interpolates toward the next tab; the step equals 2*offset +
		// indicator width, which is half the screen when the view's width matches the dimension.
		indicatorLayoutParams.leftMargin = indicatorOffset + position * screenHalfWidth + (int)((indicatorOffset * 2 + this.topNavIndicator.getWidth()) * positionOffset);
		
		// Changing the margin alone does not move the view; requestLayout makes the new leftMargin
		// take effect.
		this.topNavIndicator.requestLayout();
	}

	@Override
	public void onPageSelected(int position) {
		if (position == 0) {
			onAllGamesTab = true;
			statsManager.addStat("tab_mygame`qbyx``");
			
			// Returning to the first tab reloads the game list once the second tab has been
			// visited, since that tab sets the flag; the flag is never cleared here.
			if (this.pendingRefresh) {
				// Rescans what is installed so the first list reflects changes made from the
				// upgradable list.
				app.getGameInfoManager().scanInstalledGames();
			}
		}
		else if (position == 1) {
			onAllGamesTab = false;
			statsManager.addStat("tab_mygame`ksjyx``");
			
			pendingRefresh = true;
		}
		
		// Tells listeners whether the first tab is showing; the trailing 3 is passed through
		// unchanged.
		eventBus.post(MessageType.CHANGED_SLIDING_MENU_CAN_PAUSE, new Pair(onAllGamesTab, true), 3);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		// Buttons are synced only when scrolling settles, so checked state does not flicker
		// mid-swipe.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			syncTabButtons();
		}
	}

	@Override
	public View createView(int index) {
		switch (index) {
		case 0:
			return allGamesPage.getRootView();
		case 1:
			return upgradablePage.getRootView();
		}
		// Any index other than 0 or 1 yields null.
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rbAllGames: 
			// setCurrentItem fires onPageSelected and the scroll callbacks, which update the flag,
			// stats, indicator and buttons.
			viewPager.setCurrentItem(0);
			break;
		case R.id.rbUpgradableGames: 
			viewPager.setCurrentItem(1);
			break;
		}
	}
	
	/**
	 * Sets the page, then syncs buttons and snaps the indicator at once instead of waiting for
	 * scroll callbacks.
	 */
	public void selectTab(int index) {
		viewPager.setCurrentItem(index);
		syncTabButtons();
		moveIndicator(index);
	}
	
	private void syncTabButtons() {
		// Reads the pager's item rather than taking a parameter, so calling right after
		// setCurrentItem picks up the new page; already checked buttons are left untouched.
		int index = viewPager.getCurrentItem();
		switch (index) {
		case 0: {
			if (!allGamesButton.isChecked())
				allGamesButton.setChecked(true);
			break;
		}
		case 1: {
			if (!upgradableGamesButton.isChecked())
				upgradableGamesButton.setChecked(true);
			break;
		}
		}
	}
	
	private void moveIndicator(int index) {
		MarginLayoutParams indicatorLayoutParams = (MarginLayoutParams) this.topNavIndicator.getLayoutParams();
		// Snaps with no interpolation, for example page 1 with offset 130 and half-width 360 gives
		// a margin of 490.
		indicatorLayoutParams.leftMargin = indicatorOffset + index * screenHalfWidth;
		
		this.topNavIndicator.requestLayout();
	}
	
	public int getCurrentIndex() {
		return viewPager.getCurrentItem();
	}
	
	public boolean isOnAllGamesTab() {
		// Reflects the last onPageSelected call rather than querying the pager.
		return onAllGamesTab;
	}

	@Override
	public void onDataSet(Object data) {
		// Pages are kept on repeat calls; both are always re-fed on each call.
		if (allGamesPage == null)
			allGamesPage = new MyGamesPage(context);
		
		if (upgradablePage == null) 
			upgradablePage = new MyGamesUpgradePage(context);
		
		// Children are always fed null; the data passed to this page is not forwarded.
		allGamesPage.onDataSet(null);
		upgradablePage.onDataSet(null);
	}
	
	@Override
	public void onTitleClick()
	{
		// Only the child on the current page handles the title click; other indices do nothing.
		int index = viewPager.getCurrentItem();
		if (index == 0)
			allGamesPage.onTitleClick();
		else if (index == 1)
			upgradablePage.onTitleClick();
	}
}
