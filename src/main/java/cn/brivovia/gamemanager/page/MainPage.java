/*
 * Runs the app's main screen: a header bar, a content container that holds one sub-page at a time,
 * and a bottom radio-group that swaps among home, categories, rank, my-games and net-game pages.
 * Home is built in the constructor; the other pages are created on first selection and kept in
 * fields, so later taps reuse them. switchPage is the one path that detaches the outgoing page,
 * attaches the new one, posts sliding-menu events and retitles the header. Lifecycle callbacks go
 * only to the current page, while event-bus messages adjust download, upgrade and strategy state
 * and end in updateIcon, which shows one header badge.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.page.auxiliary.UrlRouteWebViewClient;
import cn.brivovia.gamemanager.util.PathUtil;
import cn.brivovia.gamemanager.webview.WebChromeManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPage extends BasePage implements View.OnClickListener, MessageListener {

	private ViewGroup contentContainer;
	private RadioGroup bottomNav;
	private TextView titleView;

	private BasePage homePage;
	private BasePage categoriesPage;
	private RankPage rankPage;
	private MyGamesTabPage myGamesPage;
	private BasePage netGamePage;
	private BasePage currentPage;

	private Button downloadButton;
	private ImageView storageIcon;
	private Animation iconAnimation;
	/**
	 * Set when the instance initializers run, right after the BasePage constructor returns, so app
	 * must already be available then; here it is used only to count unfinished downloads.
	 */
	private DatabaseManager downloadManager = app.getDatabaseManager();
	private int selectedTabId = -1;
	private int upgradeCount;
	private int downloadingCount;
	/**
	 * Badge states written to iconState by updateIcon, one for each of its branches in priority
	 * order.
	 */
	private static int STATE_IDLE = 0;
	private static int STATE_DOWNLOAD = 1;
	private static int STATE_UPGRADE = 2;
	private static int STATE_STRATEGIES = 3;
	private int iconState = STATE_IDLE;
	private String baseUrl;

	/**
	 * Keyed by app id as a string, each value a JSON object that may carry modifyTime;
	 * cachedGameInfo holds the same keys mapped to those objects serialized as strings, and
	 * hasStrategiesUpdate compares the two.
	 */
	private JSONObject latestGameInfo;
	private JSONObject cachedGameInfo;


	public MainPage(Context context, boolean showMyGames) {
		super(context, R.layout.main_page);
        this.upgradeCount = 0;
        this.downloadingCount = 0;
		baseUrl = PathUtil.getBaseUrl(context);
		contentContainer = (ViewGroup) findViewById(R.id.flContentContainer);
		// 初始化底部导航
		initBottomNav();
		// 初始化Header bar
		titleView = (TextView) findViewById(R.id.tvHeaderBarTitle);
		titleView.setOnClickListener(this);
		findViewById(R.id.btnSearch).setOnClickListener(this);
		findViewById(R.id.slidingMenuBtn).setOnClickListener(this);
		storageIcon = (ImageView) findViewById(R.id.ivStrageIcon);
		//get strategies
		latestGameInfo = app.getGameInfoManager().getGameInfo();
		cachedGameInfo = app.getStrategiesClicked();

		// 初始化页面
		homePage = new IndexPage(context);
		// switchPage writes titleView and the content container, so both are looked up above
		// first; currentPage is still null here, so no page is destroyed.
		switchPage(homePage, null, R.string.main_page_home);
		selectedTabId = R.id.rbBottomHome;
		// init anim
		initAnimation();
		// register event handlers
		eventBus.register(MessageType.NOTIFICATIONS_TO_SHOW_TYPE_1, this);
		eventBus.register(MessageType.NOTIFICATIONS_TO_SHOW_TYPE_2, this);
		eventBus.register(MessageType.JUMP_TO_MY_GAMES_ALL_GAMES_PAGE, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
        eventBus.register(MessageType.DELETE_DOWNLOAD_RECORD_COMPLETE, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_COMPLETE, this);
        eventBus.register(MessageType.UPDATE_GAME_INFO, this);
        eventBus.register(MessageType.UPDATE_UPGRADE_APP_COUNT, this);
		eventBus.register(MessageType.HIDE_STRATEGIES_MARKED_ICON, this);
        eventBus.register(MessageType.PACKAGE_UNINSTALLED, this);
		eventBus.register(MessageType.DOWNLOAD_EVENT_CANCEL, this);
        // Runs after home is shown and the handlers are registered, so showMyGames swaps home out
        // for My Games at tab 0.
        if(showMyGames) {
            showMyGames(0);
        }
        app.getGameInfoManager().loadUpgradableApps();
		// Replaces whatever the counter holds at this point with the database count, so the badge
		// starts from persisted unfinished downloads rather than from events alone.
		downloadingCount = downloadManager.countUnfinishedDownloads();
		updateIcon();
		Logger.verbose("mDownloadingCount>>>getPendingDownloadRecordCount>>>" + this.downloadingCount);
    }

	/**
	 * initDownloadButton comes first so downloadButton exists before the animation is ever started
	 * on it.
	 */
	private void initAnimation() {
		initDownloadButton();
		// Scales the view about its own centre from 1.0 to 1.3 over 200 ms with an overshoot
		// curve; fillAfter is not set, so the view returns to normal size when the animation ends.
		iconAnimation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		iconAnimation.setInterpolator(new OvershootInterpolator());
		iconAnimation.setDuration(200);
	}

	private void initDownloadButton() {
		downloadButton = (Button) findViewById(R.id.ivDownloadIcon);
		updateIcon();
	}

	private void initBottomNav() {
		bottomNav = (RadioGroup) findViewById(R.id.rgBottomNav);
		bottomNav.findViewById(R.id.rbBottomHome).setOnClickListener(this);
		bottomNav.findViewById(R.id.rbBottomCategories).setOnClickListener(
				this);
		bottomNav.findViewById(R.id.rbBottomMyGames).setOnClickListener(this);
		bottomNav.findViewById(R.id.rbBottomRank).setOnClickListener(this);
		bottomNav.findViewById(R.id.rbBottomNetGame).setOnClickListener(this);
	}

	// Watch out that ids are R.id ...
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Header bar
		case R.id.tvHeaderBarTitle:
			// Forwards the title tap to whichever of the five pages is current; if none matches,
			// nothing is called.
			BasePage browserPage = null;
			if (currentPage == homePage) {
				browserPage = (BrowserPage) homePage;
			} else if (currentPage == categoriesPage) {
				browserPage = (BrowserPage) categoriesPage;
			} else if (currentPage == rankPage) {
				browserPage = rankPage;
			} else if (currentPage == myGamesPage) {
				browserPage = myGamesPage;
			} else if (currentPage == netGamePage) {
				browserPage = netGamePage;
			}
			if (browserPage != null) {
				browserPage.onTitleClick();
			}
			break;
		case R.id.btnSearch:
			PathUtil.openSearch();
			statsManager.addStat("btn_newsearch`yjbtl``");
			break;
		case R.id.slidingMenuBtn:
			// toggle sliding menu
			eventBus.post(MessageType.TOGGLE_SLIDING_MENU, canPauseSlidingMenu(), 3);
			break;
		// Bottom navigation
		case R.id.rbBottomHome:
			// First tap switches with no data; a tap while home is already shown passes the index
			// URL as data, so the page gets it through onDataSet after switchPage destroys and
			// reattaches it.
			if (currentPage != homePage) {
				selectedTabId = R.id.rbBottomHome;
				switchPage(homePage, null, R.string.main_page_home);
			} else {
				switchPage(homePage, baseUrl + "/index.html",
						R.string.main_page_home);
			}
			// Recorded on every home tap, whereas categories, rank and net-game record a stat only
			// when switching in.
			statsManager.addStat("tab_index```");
			break;
		case R.id.rbBottomCategories:
			if (currentPage != categoriesPage) {
				selectedTabId = R.id.rbBottomCategories;
				// Built once with its own BrowserTab that loads the category URL at creation;
				// later switches reuse the page without reloading, and a repeat tap passes the URL
				// as data instead.
				if (categoriesPage == null) {
					BrowserTab tab = new BrowserTab(context, new UrlRouteWebViewClient(),
							WebChromeManager.getInstance());
					categoriesPage = new BrowserPage(context, tab);
					String url = baseUrl + "/category.html";
					tab.safeLoadUrl(url);
				}
				switchPage(categoriesPage, null, R.string.main_page_cat);
				statsManager.addStat("tab_category```");
			} else {
				switchPage(categoriesPage, baseUrl + "/category.html",
						R.string.main_page_cat);
			}
			break;
		case R.id.rbBottomRank:
			// A repeat tap on rank calls reloadCurrentTab directly, without switchPage, so the
			// page is neither destroyed nor retitled.
			if (currentPage != rankPage) {
				selectedTabId = R.id.rbBottomRank;

				if (rankPage == null) {
					rankPage = new RankPage(context);
				}
				switchPage(rankPage, null, R.string.main_page_rank);
				statsManager.addStat("tab_ranking```");
			} else {
				// tapped again while already shown
				rankPage.reloadCurrentTab();
			}
			break;
		case R.id.rbBottomNetGame:
			if (currentPage != netGamePage) {
				selectedTabId = R.id.rbBottomNetGame;
				// Same lazy build as categories: the net-game URL loads once at creation and a
				// repeat tap hands it to the page as data.
				if (netGamePage == null) {
					BrowserTab tab = new BrowserTab(context, new UrlRouteWebViewClient(),
							WebChromeManager.getInstance());
					netGamePage = new BrowserPage(context, tab);
					String url = baseUrl + "/netgame.html";
					tab.safeLoadUrl(url);
				}

				switchPage(netGamePage, null, R.string.main_page_netgame);
				statsManager.addStat("tab_onlinegame```");
			} else {
				// top click
				switchPage(netGamePage, baseUrl + "/netgame.html",
						R.string.main_page_netgame);
			}

			break;
		case R.id.rbBottomMyGames:
			// Always opens tab 0 and records the stat on every tap, even when My Games is already
			// shown.
			showMyGames(0);
			statsManager.addStat("tab_mygame```");
			break;
		}

	}

	/**
	 * The menu toggle may be paused only on My Games when getCurrentIndex returns 1, or on Rank when
	 * its current index is 1.
	 */
	public Boolean canPauseSlidingMenu() {
		Boolean result = false;

		if (currentPage == myGamesPage
				&& myGamesPage.getCurrentIndex() == 1) {
			result = true;
		} else if (currentPage == rankPage
				&& rankPage.getCurrentIndex() == 1) {
			result = true;
		}
		return result;
	}

	/**
	 * Show the MyGamesPage.
	 */
	private void showMyGames(int tabIndex) {
		// bottomNav.check keeps the radio buttons in step when this is reached from events rather
		// than taps; the page is created only on first use.
		if (currentPage != myGamesPage) {
			bottomNav.check(R.id.rbBottomMyGames);
			selectedTabId = R.id.rbBottomMyGames;
			if (myGamesPage == null) {
				myGamesPage = new MyGamesTabPage(context);
			}
			switchPage(myGamesPage, null, R.string.main_page_mygames);
		}
		// Runs even when My Games is already current, so an event can move to another tab without
		// a page switch.
		myGamesPage.selectTab(tabIndex);
	}

	/**
	 * Replace the page contained inside contentContainer.
	 * 
	 * Change header bar according to given titleResId.
	 * 
	 * @param page
	 * @param data
	 * @param titleResId
	 */
	private void switchPage(BasePage page, Object data, int titleResId) {

		// The same page objects are reattached on later switches after this call, including when
		// page is already currentPage, as with a repeat home tap.
		if (currentPage != null) {
			currentPage.onDestroy();
		}
		// At most one child ever sits in the container, because this method removes the old root
		// before adding the new one.
		if (contentContainer.getChildCount() > 0) {
			contentContainer.removeViewAt(0);
		}
		contentContainer.addView(page.getRootView());

		// Control SlidingMenu Touchable on index page
		boolean isIndexPage = false, pauseMenu = true;
		// Home leaves the sliding menu free (pauseMenu false); every other page asks for it to be
		// paused.
		if (page == homePage) {
			pauseMenu = false;
			isIndexPage = true;
		}

		eventBus.post(MessageType.CHANGED_SLIDING_MENU_CAN_PAUSE, new Pair(pauseMenu, false), 3);
		eventBus.post(MessageType.MAIN_PAGE_SWITCH, isIndexPage, 3);

		// leaving the my games page
		if (currentPage == myGamesPage) {
			app.clearDownloadPrefs();
		}
		currentPage = page;
		// data is null for ordinary switches and a URL string for repeat taps on home, categories
		// or net-game.
		currentPage.onDataSet(data);
        app.setFromPage(currentPage.getClass().getName());
        titleView.setText(context.getResources().getString(titleResId));
    }

    public boolean isHomePage() {
        return currentPage == homePage;
    }

	public boolean isCategoriesPage() {
		return currentPage == this.categoriesPage;
	}

	/**
	 * True only while My Games is shown and its all-games tab is active.
	 */
	public boolean isMyGamesPage() {
		return currentPage == myGamesPage
				&& myGamesPage.isOnAllGamesTab();
	}

	/**
	 * True only while rank is shown and that page reports sliding as enabled.
	 */
	public boolean isRankPage() {
		return currentPage == rankPage && rankPage.isSlidingEnabled();
	}

	public boolean isNetGamePage() {
		return currentPage == netGamePage;
	}

    /**
     * This and the following callbacks reach only the current page; cached pages that are not
     * shown get none of them.
     */
    @Override
	public void onDataSet(Object data) {
		if (currentPage != null) {
			currentPage.onDataSet(data);
		}
	}

	@Override
	public void onDestroy() {
		if (currentPage != null) {
			currentPage.onDestroy();
		}
	}

	@Override
	public void onResume() {
		if (currentPage != null) {
			currentPage.onResume();
		}
	}

	@Override
	public void onEvent(Object data) {
		if (currentPage != null) {
			currentPage.onEvent(data);
		}
	}

	@Override
    public boolean onBackPressed() {
        // Returns false when no page is set, leaving the back press to the caller.
        return currentPage != null && currentPage.onBackPressed();
    }

    @Override
    public void onMessage(PooledMessage msg) {
		switch (msg.type) {
			case NOTIFICATIONS_TO_SHOW_TYPE_1:
				// The first notification type opens My Games at tab 1; the second returns to home
				// and checks its radio button.
				showMyGames(1);
				break;
			case NOTIFICATIONS_TO_SHOW_TYPE_2:
				switchPage(homePage, null, R.string.main_page_home);
				bottomNav.check(R.id.rbBottomHome);
				break;
            case DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK:
                DownloadTask downloadTask = (DownloadTask) msg.data;
				// Only tasks of type 0 are counted as new downloads. Tasks of any other type
				// leave the counter and the icon untouched.
				if(downloadTask.type==0){
					Logger.verbose("mDownloadingCount>>>DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK>>"+downloadingCount);
					++this.downloadingCount;
					this.updateIcon();
					downloadButton.startAnimation(iconAnimation);
				}
                break;
            case DOWNLOAD_EVENT_COMPLETE:
				Logger.verbose("mDownloadingCount>>>DOWNLOAD_EVENT_COMPLETE>>" + downloadingCount);
				// Keeps the count from going below zero: at 0 a completion leaves it at 0 and only
				// redraws the badge and plays the pulse.
				if(downloadingCount>0){
					--this.downloadingCount;
				}
				this.updateIcon();
				downloadButton.startAnimation(iconAnimation);
                break;
            case DELETE_DOWNLOAD_RECORD_COMPLETE:
				Logger.verbose("mDownloadingCount>>>DELETE_DOWNLOAD_RECORD_COMPLETE>>" + downloadingCount);
				if(downloadingCount>0){
					--this.downloadingCount;
				}
                this.updateIcon();
                downloadButton.startAnimation(iconAnimation);
                break;
			case JUMP_TO_MY_GAMES_ALL_GAMES_PAGE:
				showMyGames(0);
				break;
			case UPDATE_UPGRADE_APP_COUNT:
				// The count is replaced with the sent total, not incremented; the payload must be
				// an Integer.
				this.upgradeCount = (Integer) msg.data;
				this.updateIcon();
				downloadButton.startAnimation(iconAnimation);
				break;
			case UPDATE_GAME_INFO:
				latestGameInfo = (JSONObject)msg.data;
				this.updateIcon();
				downloadButton.startAnimation(iconAnimation);
				break;
			case HIDE_STRATEGIES_MARKED_ICON:
				// Copying the current entry into the cache as a string marks it seen, so
				// hasStrategiesUpdate finds equal modifyTime values for that key and no longer
				// reports it.
				Pair pair = (Pair)msg.data;
				Integer appId = (Integer)pair.first;
				String appName = (String)pair.second;
				try {
					if(latestGameInfo.has(""+appId)){
						JSONObject item = latestGameInfo.getJSONObject("" + appId);
						cachedGameInfo.put("" + appId, item.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.updateIcon();
				break;
            case PACKAGE_UNINSTALLED:
                try{
                    InstalledPackage installedPackage = (InstalledPackage)msg.data;
                    // The package's rank field is used as the app id key; the entry is moved from
                    // the latest snapshot into the cache, which is then saved through
                    // app.setStrategiesClicked.
                    String appIdStr = "" + installedPackage.rank;
                    if(latestGameInfo.has(appIdStr)) {
                        JSONObject item = latestGameInfo.getJSONObject(appIdStr);
                        cachedGameInfo.put(appIdStr, item.toString());
                        latestGameInfo.remove("" + installedPackage.rank);
						app.setStrategiesClicked(cachedGameInfo);
                    }
                    this.updateIcon();
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
		}
	}

	/**
	 * Exactly one badge state wins, in order: pending downloads, then upgrades, then strategy
	 * updates, then nothing shown.
	 */
	private void updateIcon() {
		String tag = "";
		if (hasDownloadRecord()) {
			tag = "hasDownLoadRecord";
			iconState = STATE_DOWNLOAD;
			downloadButton.setBackgroundResource(R.drawable.icon_download);
			downloadButton.setText("");
			this.storageIcon.setVisibility(View.GONE);
			downloadButton.setVisibility(View.VISIBLE);
		} else if (hasUpgrade()) {
			tag = "hasUpgradeGame";
			iconState = STATE_UPGRADE;
			downloadButton.setBackgroundResource(R.drawable.tips);

			// For example 150 upgrades shows "150+" while 5 shows "  5  ", padded with two spaces
			// on each side.
			if (upgradeCount > 99) {
				downloadButton.setText(upgradeCount + "+");
			} else {
				downloadButton.setText("  " + upgradeCount + "  ");
			}
			this.storageIcon.setVisibility(View.GONE);
			downloadButton.setVisibility(View.VISIBLE);
		} else if (hasStrategiesUpdate()) {
			tag = "hasStrategiesShow";
			iconState = STATE_STRATEGIES;
			this.storageIcon.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.GONE);
		} else {
			tag = "else";
			iconState = STATE_IDLE;
			this.storageIcon.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
		}
		Logger.verbose("iconShow>>>>" + tag);
	}

    private boolean hasDownloadRecord() {
		return this.downloadingCount>0;
    }


	private boolean hasUpgrade() {
		return upgradeCount > 0;
	}

	/**
	 * Returns true at the first key whose latest modifyTime is larger than the cached one, or that
	 * is missing from the cache with a positive modifyTime. For example latest
	 * {"12":{"modifyTime":200}} against cache {"12":"{\"modifyTime\":150}"} gives 200 > 150, so
	 * true. A JSONException on any key makes the whole result false, even if a later key would
	 * qualify.
	 */
	private boolean hasStrategiesUpdate() {
		boolean result = false;
		if (latestGameInfo != null && latestGameInfo.length() >= 1) {
			try {
				Iterator<?> keys = latestGameInfo.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					JSONObject item = latestGameInfo.getJSONObject(key);
					if (cachedGameInfo.has(key)) {
						String value = cachedGameInfo.getString(key);
						// Cached values are stored as strings, so each one is parsed again on
						// every call.
						JSONObject compareObj = new JSONObject(value);
						if (compareObj.has("modifyTime")
								&& item.getLong("modifyTime") > compareObj
										.getLong("modifyTime")) {
							result = true;
							break;
						} else {
							result = false;
						}
					} else if (!cachedGameInfo.has(key)) {
						if (item.has("modifyTime")
								&& item.getLong("modifyTime") > 0) {
							result = true;
							break;
						} else {
							result = false;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
}
