/*
 * Hosts the app's pages as a stack of page objects whose root views live in a single container,
 * and drives that stack from key presses, incoming intents and messages on the application's event
 * bus. onCreate either opens the user guide, hands startup to a background MainStartTask, or calls
 * initNormal, which sets the layout, registers this activity for the message types it handles,
 * pushes the main page and builds the sliding menu. pageStack and currentPage are shared by
 * pushPage, popPage, navigateTo and the key handlers, and the last stack entry is always
 * currentPage. One lazily created MessageBox serves every confirmation prompt: each prompt stores
 * its callback as the dialog's title tag, and onClick calls it. Usage time, network time and
 * notification clicks are recorded as backtick-separated stat strings.
 */
package cn.brivovia.gamemanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.EventTriple;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessagePump;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.network.NetworkUtil;
import cn.brivovia.gamemanager.page.AboutPage;
import cn.brivovia.gamemanager.page.BasePage;
import cn.brivovia.gamemanager.page.ForumBrowserPage;
import cn.brivovia.gamemanager.page.CategoryDetailPage;
import cn.brivovia.gamemanager.page.ChannelTabPage;
import cn.brivovia.gamemanager.page.DialogPage;
import cn.brivovia.gamemanager.page.DownloadedPkgsPage;
import cn.brivovia.gamemanager.page.FavoritePage;
import cn.brivovia.gamemanager.page.FeedbackPage;
import cn.brivovia.gamemanager.page.FullScreenHeaderPage;
import cn.brivovia.gamemanager.page.GameDetailTabPage;
import cn.brivovia.gamemanager.page.HeaderBrowserPage;
import cn.brivovia.gamemanager.page.KeywordDetailPage;
import cn.brivovia.gamemanager.page.MainPage;
import cn.brivovia.gamemanager.page.MyGameStylePage;
import cn.brivovia.gamemanager.page.MyGiftTabPage;
import cn.brivovia.gamemanager.page.MyInterestedGamePage;
import cn.brivovia.gamemanager.page.NetgameTabPage;
import cn.brivovia.gamemanager.page.NetworkMonitorPage;
import cn.brivovia.gamemanager.page.PacketManagerPage;
import cn.brivovia.gamemanager.page.PageId;
import cn.brivovia.gamemanager.page.PageType;
import cn.brivovia.gamemanager.page.RecommendPage;
import cn.brivovia.gamemanager.page.SearchHistoryPage;
import cn.brivovia.gamemanager.page.SearchPage;
import cn.brivovia.gamemanager.page.SettingsFragment;
import cn.brivovia.gamemanager.page.SlideShowPage;
import cn.brivovia.gamemanager.page.SpaceManagerPage;
import cn.brivovia.gamemanager.page.SpecialDownloadPage;
import cn.brivovia.gamemanager.page.auxiliary.SlidingMenuController;
import cn.brivovia.gamemanager.service.UpgradeService;
import cn.brivovia.gamemanager.stats.StatUploader;
import cn.brivovia.gamemanager.ui.DialogCallback;
import cn.brivovia.gamemanager.ui.MessageBox;
import cn.brivovia.gamemanager.ui.OverlayView;
import cn.brivovia.gamemanager.ui.ProgressDialog;
import cn.brivovia.gamemanager.ui.ReportDialog;
import cn.brivovia.gamemanager.ui.ReportDialogCallback;
import cn.brivovia.gamemanager.ui.SlidingMenu.SlidingMenu;
import cn.brivovia.gamemanager.ui.SpinningDialog;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.AppInfoUtil;
import cn.brivovia.gamemanager.util.AsyncDownloadTask;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.NativeUtil;
import cn.brivovia.gamemanager.util.PathUtil;
import cn.brivovia.gamemanager.util.StatusBarUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener, MessageListener {

	StatUploader stats;
	BrivoViaClientApplication app;
	/**
	 * Set true at the end of initNormal and false when routing to the guide or in cleanUp;
	 * handleIntent reads it to report whether the app was already running when a notification was
	 * clicked.
	 */
	public static boolean ready = false;
	SharedPreferences prefs;
	MessagePump eventBus;
	public MainActivity() {
	}
	
	/**
	 * clearDownloadPrefs runs on every creation before branching. Then one of three paths is
	 * taken: app not initialised and launched with the my-games flag outside history goes to
	 * MainStartTask, app not initialised otherwise goes to the guide, and an initialised app goes
	 * straight to initNormal.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.setup(getWindow().getDecorView());
		app = (BrivoViaClientApplication) getApplication();
		eventBus = app.getEventDispatcher();
		stats = app.getStatsReporter();
		// Created on every path because onResume and onPause use the overlay without a null check.
		nightMode = new OverlayView(this);
		prefs = getSharedPreferences("BrivoViaClient", MODE_PRIVATE);
		app.clearDownloadPrefs();
		boolean launchMyGamesPage = getIntent().getBooleanExtra("launchmygamespage", false);
		if (!app.isInitDone()) {
			// A launch from the recents list carries its old extras, so the flag is only honoured
			// when FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is absent; otherwise the guide is shown.
			if (launchMyGamesPage && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
				ThreadUtil.runInBackground(new MainStartTask(this, launchMyGamesPage));
			} else {
				MainActivity.ready = false;
				this.startActivity(new Intent(this, UserGuideActivity.class));
				finish();
			}
		} else {
			initNormal(launchMyGamesPage);
		}
	}
	
	/**
	 * Each type registered here must have a case in onMessage or it is silently ignored, and a
	 * case in onMessage receives nothing unless its type is registered here; cleanUp drops all of
	 * them with unregisterAll.
	 */
	private void bindEvents() {
		eventBus.register(MessageType.PROMPT_TO_ASK_DOWNLOAD, this);
		eventBus.register(MessageType.INSTALL_APP, this);
		eventBus.register(MessageType.LAUNCH_APP, this);
		eventBus.register(MessageType.UNINSTALL_APP, this);
		eventBus.register(MessageType.MORE_PKGS, this);
		eventBus.register(MessageType.SWITCH_PAGE, this);
		eventBus.register(MessageType.POP_PAGE, this);
		eventBus.register(MessageType.POP_DIALOG, this);
		eventBus.register(MessageType.FORCE_UPGRADE_APP, this);
		eventBus.register(MessageType.PROMPT_TO_ASK_DELETE_DOWNLOAD_RECORD, this);
		eventBus.register(MessageType.SHOW_REPORT_DIALOG, this);
		eventBus.register(MessageType.PACKAGE_UNINSTALLED, this);
		eventBus.register(MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY, this);
		eventBus.register(MessageType.CHANGED_SLIDING_MENU_CAN_PAUSE, this);
		eventBus.register(MessageType.TOGGLE_SLIDING_MENU, this);
		eventBus.register(MessageType.SLIDING_MENU_CHECK_UPGRADE_TIME, this);
		eventBus.register(MessageType.SLIDING_MENU_REBOUND, this);
		eventBus.register(MessageType.SLIDING_MENU_IS_CLOSED, this);
		eventBus.register(MessageType.NATIVE_DEFAULT_ACTION_STATE, this);
		eventBus.register(MessageType.MAIN_PAGE_SWITCH, this);
		eventBus.register(MessageType.EXIT, this);
		eventBus.register(MessageType.EXTERNAL_SWITCH_PAGE, this);
		eventBus.register(MessageType.CHECK_SDCARD_SIZE, this);
		eventBus.register(MessageType.SHOW_UPGRADE_MESSAGE_BOX, this);
		eventBus.register(MessageType.RECOMMEND_PAGE_IS_CLOSE, this);
	}
	/**
	 * Holds the views of the visible pages; a normal page sits at index 0 and dialog-type pages
	 * are stacked after it.
	 */
	private ViewGroup container;
	boolean initFlag = false;
	/**
	 * Assigned from the report dialog's selected reasons just before the report callback's
	 * onConfirm runs.
	 */
	String reportContent;
	
	/**
	 * The order matters: the layout must be set before the container is looked up, the container
	 * must exist before pushPage adds views to it, and bindEvents must run before handleIntent
	 * posts INSTALL_APP or other messages this activity consumes. The sliding menu is built after
	 * the first push, so that push skips updateMenuState's menu work because slidingMenu is still
	 * null.
	 */
	final void initNormal(boolean launchMyGamesPage) {
		this.setContentView(R.layout.main);
		container = (ViewGroup) findViewById(R.id.container);
		bindEvents();
		CookieSyncManager.createInstance(MainActivity.this);
		CookieManager.getInstance().setAcceptCookie(true);
		myGamesPage = new MainPage(this, launchMyGamesPage);
		pushPage(myGamesPage);
		initSlidingMenu();
		// A non-empty stored recommend string pushes a RecommendPage over the main page and clears
		// recommendLoaded until a RECOMMEND_PAGE_IS_CLOSE message sets it again; an empty or
		// missing value leaves only the main page.
		String previousData = prefs.getString("recommend_jsonarray_data", "");
		if (previousData == null || "".equals(previousData)) {
		} else {
			BasePage recommendPage = new RecommendPage(this);
			pushPage(recommendPage);
			recommendLoaded = false;
		}
		// The version check waits 5000 ms in VersionCheckTask so startup work goes first.
		ThreadUtil.runInBackground(new VersionCheckTask(this));
		handleIntent(getIntent());
		ready = true;
	}
	
	boolean recommendLoaded = true;

	/**
	 * Null until initSlidingMenu runs; handleIntent, onKeyDown and updateMenuState check for null,
	 * while the onMessage cases use it directly.
	 */
	SlidingMenuController slidingMenu;

	private void initSlidingMenu() {
		slidingMenu = new SlidingMenuController();
		SlidingMenu sm = slidingMenu.createSlidingMenu(MainActivity.this);
		sm.setOnClosedListener(new SlidingMenuListener(MainActivity.this, sm));
	}

	private OverlayView nightMode;

	/**
	 * Reads the application's preferences, not this activity's prefs. It runs on every resume, so
	 * a change made in settings applies when the activity comes back, and onPause removes the
	 * overlay again through setDayMode.
	 */
	private void applyNightModeSetting() {
		boolean nightModeOn = app.getPrefs().getBoolean("pref_night_model", false);
		if (nightModeOn) {
			nightMode.show();
		} else {
			nightMode.dismiss();
		}
	}

	private void setDayMode() {
		nightMode.dismiss();
	}

	/**
	 * Both start times are set to now; onPause turns them into elapsed seconds for two separate
	 * stat records.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		applyNightModeSetting();
		CookieSyncManager.createInstance(MainActivity.this).startSync();
		usageStart = System.currentTimeMillis();
		sessionStart = System.currentTimeMillis();
		resumed = true;
	}

	private long usageStart;
	private long sessionStart;

	/**
	 * The elapsed time is divided by 1000 with integer division, so 125,400 ms since resume is
	 * recorded as "usingtime`125``". The network record adds operator and subtype before the
	 * seconds. Each start time is zeroed after use, so its record is added at most once per
	 * resume, and a pause without a resume in between adds nothing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		setDayMode();
		if (usageStart > 0) {
			app.getStatsReporter().addStat("usingtime`" + (System.currentTimeMillis() - usageStart) / 1000 + "``");
			usageStart = 0;
		}
		if (sessionStart > 0) {
			NetworkType type = app.getNetworkType();
			app.getStatsReporter().addStat("network`" + type.getOperator() + "`" + type.getSubtype() + "`" + (System.currentTimeMillis() - sessionStart) / 1000);
			sessionStart = 0;
		}
		if (isFinishing()) {
			cleanUp();
		}
		CookieSyncManager.createInstance(MainActivity.this).stopSync();
		resumed = false;
	}
	
	/**
	 * Resetting the application's init state makes the next onCreate take the not-initialised
	 * path. unregisterAll stops the event bus from delivering to this finishing activity, and the
	 * views are removed from both the decor view and the container.
	 */
	private void cleanUp() {
		eventBus.post(MessageType.MAIN_ACTIVITY_FINISHED, null, 3);
		app.resetInitState();
		MainActivity.ready = false;
		eventBus.unregisterAll(this);
		((ViewGroup)getWindow().getDecorView().getRootView()).removeAllViews();
		if (container != null)
			container.removeAllViews();
	}

	/**
	 * Static, so the value is shared by every instance of this activity and reflects only the most
	 * recent onResume or onPause.
	 */
	private static boolean resumed = false;

	public static boolean isAnyResumed() {
		return resumed;
	}

	/**
	 * One dialog is reused by every prompt method. Each call overwrites the texts, message tag and
	 * title tag, so opening a new prompt replaces the callback of any prompt still showing.
	 */
	MessageBox messageDialog;
	private ProgressDialog progressDialog;
	SpinningDialog loadingDialog;
	/**
	 * Checked on PACKAGE_UNINSTALLED: if the removed package has the same name and the apk file
	 * still exists, the installer opens. The field is cleared after any uninstall message that
	 * arrives while it is set.
	 */
	DownloadTask pendingInstall;
	ReportDialog reportDialog;

	/**
	 * Intents sent to the running instance take the same path as the launch intent; setIntent is
	 * not called, so getIntent still returns the original one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	/**
	 * Intents from the recents list are skipped so an old request is not replayed. The "request"
	 * extra is removed after handling, so the same intent object is not acted on twice.
	 */
	private void handleIntent(Intent intent) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			String request = intent.getStringExtra("request");
			if (request != null) {
				if ("request_install_apk".equals(request)) {
					DownloadTask downloadRecord = (DownloadTask) intent.getSerializableExtra("downloadRecord");
					eventBus.post(MessageType.INSTALL_APP, downloadRecord, 3);
				} else if ("request_jump_to_my_games_page".equals(request)) {
					// Makes onMessage ignore the next NATIVE_DEFAULT_ACTION_STATE message.
					skipMyGamesSwitch = true;
					if (slidingMenu != null)
						slidingMenu.toggleMenuIfOpen();
					if (currentPage != myGamesPage)
						pushPage(myGamesPage);
					eventBus.post(MessageType.JUMP_TO_MY_GAMES_ALL_GAMES_PAGE, null, 3);
					stats.addStat("btn_mygame`sjzm``");
				} else if ("notifictions_jump_to_page".equals(request)) {
					if (slidingMenu != null)
						slidingMenu.toggleMenuIfOpen();
					// Missing extras fall back to 0 for the type and id and to -1 for the alarm,
					// target and game id, and -1 for the alarm type means no alarm stat is
					// written.
					Integer notificationType = intent.getIntExtra("notifications_type", 0);
					String notificationPage = intent.getStringExtra("notifications_targert_location");
					int appFromBackstage = MainActivity.ready ? 1 : 0;
					int notificationId = intent.getIntExtra("notifications_id", 0);
					int alarmType = intent.getIntExtra("notification_alarm_type", -1);
					long targetId = intent.getLongExtra("notification_target_type", -1);
					int gameIdType = intent.getIntExtra("notification_gameId_type", -1);
					// Types 0 to 2 log targetId under different keys, type 3 logs gameIdType
					// instead, and any other value logs nothing.
					if (-1 != alarmType) {
						switch (alarmType) {
						case 0:
							stats.addStat("noti_click`yd_lbfh`" + targetId + "`" + appFromBackstage);
							break;
						case 1:
							stats.addStat("noti_click`gz_kc`" + targetId + "`" + appFromBackstage);
							break;
						case 2:
							stats.addStat("noti_click`gz_lbfh`" + targetId + "`" + appFromBackstage);
							break;
						case 3:
							stats.addStat("noti_click`gz_azb`" + gameIdType + "`" + appFromBackstage);
							break;
						}
					}
					stats.addStat("msg_click`" + notificationId + "`" + notificationType + "`" + appFromBackstage);
					// The notification id is looked up first in the id set fetched with true, then
					// in the set fetched with false. The stored value is subtracted from the
					// current millisecond time: stored 1,000,000 at now 1,090,500 gives 90,500 ms
					// and showTime "1_90". The entry is removed once used. If neither set has the
					// id, showTime stays "" and the stat ends with an empty field.
					String showTime = "";
					JSONObject ids = AppEnvironmentUtil.getPushNotificationIds(true);
					JSONObject otherIds = AppEnvironmentUtil.getPushNotificationIds(false);
					if (ids != null && ids.length() > 0 && ids.has(notificationId + "")) {
						try {
							long strId = ids.getLong(notificationId + "");
							long timeResult = System.currentTimeMillis() - strId;
							showTime = "1" + "_" + timeResult / 1000;
							AppEnvironmentUtil.removePushNotificationId(notificationId, true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if ("".equals(showTime))
						if (otherIds != null && otherIds.length() > 0 && otherIds.has(notificationId + "")) {
							try {
								long strId = otherIds.getLong(notificationId + "");
								long timeResult = System.currentTimeMillis() - strId;
								showTime = "0" + "_" + timeResult / 1000;
								AppEnvironmentUtil.removePushNotificationId(notificationId, false);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					stats.addStat("msg_clickplus`" + notificationId + "`" + NetworkUtil.getNetworkType(this).getValue() + "`" + showTime);
					switch (notificationType) {
					case 1:
						if (currentPage != myGamesPage)
							pushPage(myGamesPage);
						prefs.edit().putInt("pref_key_from_notifictions_id", notificationId).commit();
						prefs.edit().putBoolean("pref_key_from_notifictions_upgrade", true).commit();
						eventBus.post(MessageType.NOTIFICATIONS_TO_SHOW_TYPE_1, true, 3);
						break;
					case 2:
						if (currentPage != myGamesPage)
							pushPage(myGamesPage);
						ThreadUtil.runInBackground(new EnableUpgradeTask(this));
						eventBus.post(MessageType.NOTIFICATIONS_TO_SHOW_TYPE_2, null, 3);
						break;
					default:
						if (notificationPage != null && notificationPage.length() > 0) {
							if (notificationPage.startsWith("http://")) {
								ThreadUtil.runInBackground(new OpenUrlTask(this, notificationPage));
							} else {
								String path =PathUtil.getBaseUrl(this)+"/"+notificationPage;
								String urlStr = app.getUrlMapping().mapUrl(path) ;
								ThreadUtil.runInBackground(new NotificationOpenTask(this, notificationId, urlStr, alarmType));
							}
						}
						break;
					}
				}
				intent.removeExtra("request");
			}
		}
	}

	/**
	 * Each listed id pushes a new page instance, and some also record the page class with
	 * setFromPage. An id without a case pushes nothing, yet onDataSet still hands the data to
	 * whatever page is current. Only PAGE_ID_WEB_DIALOG_PAGE reads the data in its constructor,
	 * and it must be a HashMap there.
	 */
	private void navigateTo(PageId targetPage, Object data) {
		switch (targetPage) {
		case PAGE_ID_GAME_DETAIL:
			pushPage(new GameDetailTabPage(this));
			break;
		case PAGE_ID_SPECIAL:
			pushPage(new HeaderBrowserPage(this));
			app.setFromPage(HeaderBrowserPage.class.getName());
			break;
		case PAGE_ID_FORUM:
			pushPage(new ForumBrowserPage(this));
			break;
		case PAGE_ID_SLIDE_SHOW:
			pushPage(new SlideShowPage(this));
			break;
		case PAGE_ID_FAVORITE:
			pushPage(new FavoritePage(this));
			break;
		case PAGE_ID_NETWORK_MONITOR:
			pushPage(new NetworkMonitorPage(this));
			break;
		case PAGE_ID_FEEDBACK:
			pushPage(new FeedbackPage(this));
			break;
		case PAGE_ID_ABOUT:
			pushPage(new AboutPage(this));
			break;
		case PAGE_ID_CATEGORY_DETAIL:
			pushPage(new CategoryDetailPage(this));
			app.setFromPage(CategoryDetailPage.class.getName());
			break;
		case PAGE_ID_SEARCH_VIEW:
			pushPage(new SearchHistoryPage(this));
			app.setFromPage(SearchHistoryPage.class.getName());
			break;
		case PAGE_ID_MORE_PKGS:
			pushPage(new DownloadedPkgsPage(this));
			break;
		case PAGE_ID_GAME_CHANNEL:
			pushPage(new ChannelTabPage(this));
			break;
		case PAGE_ID_SETTINGS_PAGE:
			pushPage(new SettingsFragment(this));
			break;
		case PAGE_ID_MYGAME_STYLE_PAGE:
			pushPage(new MyGameStylePage(this));
			break;
		case PAGE_ID_SEARCH_RESULT:
			pushPage(new SearchPage(this));
			app.setFromPage(SearchPage.class.getName());
			break;
		case PAGE_ID_KEYWORDS_DETAIL:
			pushPage(new KeywordDetailPage(this));
			break;
		case PAGE_ID_SPECIAL_INNER:
			pushPage(new FullScreenHeaderPage(this));
			break;
		case PAGE_ID_DATAPACKET:
			pushPage(new PacketManagerPage(this));
			break;
		case PAGE_ID_SPECIAL_DOWNLOAD:
			pushPage(new SpecialDownloadPage(this));
			break;
		case PAGE_ID_SPACE_MANAGER:
			pushPage(new SpaceManagerPage(this));
			break;
		case PAGE_ID_WEB_DIALOG_PAGE:
			HashMap<String, String> newData = (HashMap<String, String>) data;
			pushPage(new DialogPage(this, newData));
			break;
		case PAGE_ID_MY_GIFT:
			pushPage(new MyGiftTabPage(this));
			break;
		case PAGE_ID_GAME_CALENDAR_PAGE:
			pushPage(new NetgameTabPage(this));
			break;
		case PAGE_ID_MY_INSTERESTED_GAME:
			pushPage(new MyInterestedGamePage(this));
			break;
		case PAGE_ID_RECOMMEND:
			pushPage(new RecommendPage(this));
			break;
		}
		currentPage.onDataSet(data);
	}
	
	/**
	 * Raw list of BasePage. Its last entry is always currentPage and the first is the page pushed
	 * first in initNormal; popPage never removes the final entry.
	 */
	private LinkedList pageStack = new LinkedList();
	private MainPage myGamesPage;
	
	BasePage currentPage;
	
	/**
	 * A TYPE_NORMAL page hides the outgoing page and replaces the container's child at index 0.
	 * Other types are added on top and leave the previous view visible. A full-screen page of the
	 * same class as the current one replaces it on the stack instead of stacking: with [Main,
	 * FullScreen1], pushing FullScreen2 yields [Main, FullScreen2]. The outgoing page's onResume
	 * is called before the switch.
	 */
	private void pushPage(BasePage page) {
		PageType pageType = page.getPageType();
		if (currentPage != null) {
			if (pageType ==	PageType.TYPE_NORMAL) {
				currentPage.getRootView().setVisibility(View.GONE);
			}
			currentPage.onResume();
			currentPage.getRootView().clearFocus();
			if (page.isFullScreen() && page.getClass() == currentPage.getClass()) {
				pageStack.removeLast();
			}
		}
		currentPage = page;
		currentPage.getRootView().setVisibility(View.VISIBLE);
		pageStack.addLast(currentPage);
		if (container.getChildCount() > 0 && pageType == PageType.TYPE_NORMAL) {
			container.removeViewAt(0);
		}
		container.addView(currentPage.getRootView());
		currentPage.getRootView().requestFocus();
		updateMenuState(currentPage.getClass());
	}
	
	/**
	 * Does nothing when only one page remains. A dialog-type page was appended to the container,
	 * so its last child is removed; a normal page occupied index 0, so that view is swapped for
	 * the revealed page's view. The data is given to the revealed page through onEvent.
	 */
	private void popPage(Object data) {
		if (pageStack.size() > 1) {
			BasePage poppedPage = (BasePage) pageStack.removeLast();
			poppedPage.onDestroy();
			poppedPage.getRootView().clearFocus();
			poppedPage.getRootView().setVisibility(View.GONE);
			currentPage = (BasePage) pageStack.getLast();
			if (poppedPage.getPageType() == PageType.TYPE_DIALOG) {
				container.removeViewAt(container.getChildCount() - 1);
			} else {
				container.removeViewAt(0);
				container.addView(currentPage.getRootView());
			}
			currentPage.getRootView().setVisibility(View.VISIBLE);
			currentPage.onEvent(data);
			currentPage.getRootView().requestFocus();
			updateMenuState(currentPage.getClass());
		}
	}
	
	/**
	 * Back is always consumed. The current page gets the first chance through onBackPressed, any
	 * other page is popped, and on the main page back either toggles a menu that is animating or
	 * asks to exit, so back never finishes the activity directly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentPage != null && !currentPage.onBackPressed()) {
				if (currentPage != myGamesPage) {
					popPage(null);
				} else {
					if (slidingMenu != null && slidingMenu.isMenuAnimating()) {
						slidingMenu.toggleMenu();
					} else {
						confirmExit();
					}
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The menu key is consumed on every page but acts only on the main page, posting
	 * TOGGLE_SLIDING_MENU with the main page's canPauseSlidingMenu value; this activity handles
	 * that message itself.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (currentPage == myGamesPage && myGamesPage != null) {
				eventBus.post(MessageType.TOGGLE_SLIDING_MENU, myGamesPage.canPauseSlidingMenu(), 3);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private boolean skipMyGamesSwitch = false;

	/**
	 * Each case casts msg.data to the type its sender is expected to post; a different payload
	 * type throws ClassCastException, except where a case catches it.
	 */
	@Override
	public void onMessage(PooledMessage msg) {
		switch (msg.type) {
		case EXTERNAL_SWITCH_PAGE:
		case SWITCH_PAGE:
			// pair.first is the PageId and pair.second the page data. A Boolean false there also
			// hides the menu; data of any other type makes the cast throw, which is caught, so any
			// data type can still be passed on to navigateTo.
			Pair pair = (Pair) msg.data;
			if (pair != null) {
				if (pair.second != null) {
					try {
						if (!(Boolean) pair.second) {
							slidingMenu.hideMenu();
						}
					} catch (Exception e) {
					}
				}
				navigateTo((PageId) pair.first, pair.second);
			}
			break;
		case POP_PAGE:
			popPage(msg.data);
			break;
		// The result is stored on the dialog page before popPage destroys it, and popPage passes
		// null to the page revealed beneath.
		case POP_DIALOG:
			if (currentPage instanceof DialogPage) {
				((DialogPage)currentPage).setResult(msg.data);
			} 
			popPage(null);
			break;
		case PROMPT_TO_ASK_DOWNLOAD:
			pair = (Pair) msg.data;
			askDownloadOnMobile((Long) pair.first, (DialogCallback) pair.second);
			break;
		case LAUNCH_APP:
			String pkgName = (String) msg.data;
			Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);
			if (intent != null) {
				startActivity(intent);
			} else {
				app.showShortToast("启动应用失败!");
			}
			break;
		case UNINSTALL_APP:
			uninstallPackage((String) msg.data);
			break;
		case MORE_PKGS:
			navigateTo(PageId.PAGE_ID_MORE_PKGS, msg.data);
			break;
		case PROMPT_TO_ASK_DELETE_DOWNLOAD_RECORD:
			askDeleteRecord((DownloadTask) msg.data);
			break;
		case SHOW_REPORT_DIALOG:
			showReportDialog((JSONObject) msg.data);
			break;
		case PACKAGE_UNINSTALLED:
			if (pendingInstall != null) {
				InstalledPackage pkg = (InstalledPackage) msg.data;
				if (pkg.packageInfo.packageName.equals(pendingInstall.packageName)) {
					if (NativeUtil.fileExists(pendingInstall.apkPath)) {
						openInstaller(pendingInstall);
					}
				}
				pendingInstall = null;
			}
			break;
		case USE_SYSTEM_INSTALLER_IN_ACTIVITY:
			EventTriple triple = (EventTriple) msg.data;
			installApk((DownloadTask)triple.first, (Boolean)triple.second, (Boolean)triple.third);
			break;
		// pair.first is the new sliding state and pair.second says whether to respect a running
		// animation. When it is true, disabling is skipped while the menu animates but enabling is
		// always applied: false while animating changes nothing, and true is set.
		case CHANGED_SLIDING_MENU_CAN_PAUSE:
			pair = (Pair) msg.data;
			boolean canPause = (Boolean) pair.first;
			if ((Boolean) pair.second) {
				if (!slidingMenu.isMenuAnimating())
					slidingMenu.setSlidingEnabled(canPause);
				if (canPause)
					slidingMenu.setSlidingEnabled(canPause);
			} else {
				slidingMenu.setSlidingEnabled(canPause);
			}
			break;
		// true enables sliding and sets the need-enable and enable-result flags, while false only
		// clears the enable result. The "tab_more" stat is recorded when isMenuOpen still reports
		// true after closeMenu.
		case TOGGLE_SLIDING_MENU:
			if ((Boolean) msg.data) {
				slidingMenu.setSlidingEnabled(true);
				slidingMenu.setNeedEnable(true);
				slidingMenu.setEnableResult(true);
			} else {
				slidingMenu.setEnableResult(false);
			}
			slidingMenu.closeMenu();
			if (slidingMenu.isMenuOpen()) {
				stats.addStat("tab_more```");
			}
			break;
		case SLIDING_MENU_CHECK_UPGRADE_TIME:
			slidingMenu.refreshUpdateState();
			break;
		case SLIDING_MENU_REBOUND:
			popPage(msg.data);
			break;
		// Ignored while the sliding menu is dispatching a touch. The JSON "enabled" value sets
		// sliding directly; true also sets auto-enable and add-event, false sets lock, and a
		// missing key is printed and ignored.
		case NATIVE_DEFAULT_ACTION_STATE:
			if(!slidingMenu.isDispatchingTouchEvent()){
				// the first state report after jumping to my games is ignored
				if (skipMyGamesSwitch) {
					skipMyGamesSwitch = false;
					return;
				}
				JSONObject object = (JSONObject) msg.data;
				try {
					Boolean enable = object.getBoolean("enabled");
					slidingMenu.setSlidingEnabled(enable);
					if (enable) {
						slidingMenu.setNeedAutoEnable(true);
						slidingMenu.setNeedAddEvent(true);
					} else {
						slidingMenu.setNeedLock(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
			break;
		case EXIT:
			confirmExit();
			break;
		case MAIN_PAGE_SWITCH:
			boolean flag = (Boolean) msg.data;
			slidingMenu.setNeedLock(flag);
			break;
		case CHECK_SDCARD_SIZE:
			List stateList = (List) msg.data;
			slidingMenu.getSdcardInfo().updateInfo(stateList);
			break;
		// The payload needs "description", "appUrl" and "force"; a missing key throws
		// JSONException, and no dialog is shown.
		case SHOW_UPGRADE_MESSAGE_BOX:
			try {
				JSONObject jObject = (JSONObject) msg.data;
				if (jObject != null && jObject.length() > 0)
					showUpgradeDialog(jObject.getString("description"),
							jObject.getString("appUrl"),
							jObject.getBoolean("force"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case RECOMMEND_PAGE_IS_CLOSE:
			recommendLoaded = true;
			break;
		}
	}

	/**
	 * Opens the system uninstall screen for the package through ACTION_DELETE with a "package:"
	 * URI.
	 */
	final void uninstallPackage(String pkgName) {
		startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", pkgName, null)));
	}

	/**
	 * Nothing happens when the apk file is missing. If a package with the same name is already
	 * installed, a loading dialog is shown and SignatureCheckTask runs in the background with the
	 * scan and clean flags; otherwise the installer opens at once.
	 */
	private void installApk(DownloadTask download, final boolean scan, final boolean clean) {
		InstalledPackage conflicting = app.getGameInfoManager().getInstalledGame(download.packageName);
		if (NativeUtil.fileExists(download.apkPath)) {
			if (conflicting != null) {
				showLoadingDialog("正在检查安装包,请稍候...", false);
				ThreadUtil.runInBackground(new SignatureCheckTask(this, clean, scan, conflicting, download));
			} else {
				openInstaller(download);
			}
		}
	}

	final void openInstaller(DownloadTask download) {
		Uri archiveUri = Uri.parse("file://" + download.apkPath);
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(archiveUri, "application/vnd.android.package-archive");
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(installIntent);
	}

	/**
	 * Button 1 calls onCancel before dismissing, while button 2 dismisses first and then calls
	 * onConfirm, so a confirm callback can show a new prompt on the shared dialog without it being
	 * closed right after. For the report dialog, a disconnected network or an empty selection
	 * shows a toast and returns early, leaving the dialog open.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.messageBoxBtn1:
			DialogCallback cb = (DialogCallback) messageDialog.getTitleTag();
			cb.onCancel();
			messageDialog.dismissIfShowing();
			break;
		case R.id.messageBoxBtn2:
			messageDialog.dismissIfShowing();
			cb = (DialogCallback) messageDialog.getTitleTag();
			cb.onConfirm();
			break;
		case R.id.reportButton01:
			reportDialog.clearAndDismiss();
			ReportDialogCallback cb2 = (ReportDialogCallback) reportDialog.getTitleTag();
			cb2.onCancel();
			break;
		case R.id.reportButton02:
			NetworkType type = app.getNetworkType();
			if (type == NetworkType.UNAVAILABLE) {
				app.showShortToast("网络已断开,反馈提交失败");
				return;
			}
			reportContent = reportDialog.getSelectedReasons();
			if ("".equals(reportContent)) {
				app.showShortToast("请选择举报内容!");
				return;
			} else {
				((ReportDialogCallback) reportDialog.getTitleTag()).onConfirm();
			}
			break;
		}
	}

	/**
	 * Forced and normal upgrades differ in the first button's text, the message tag, the click and
	 * cancel listener classes and the stat key; both dialogs can be cancelled, which runs the
	 * chosen cancel listener.
	 */
	public void showUpgradeDialog(String upgradeInfo, String url, boolean isForceUpgrade) {
		String curVersionName = AppInfoUtil.getVersionName(this);
		if (messageDialog == null) {
			messageDialog = new MessageBox(MainActivity.this, this);
		}
		messageDialog.setTitleText("版本更新");
		messageDialog.setButton2Text("更新");
		if (isForceUpgrade) {
			messageDialog.setButton1Text("退出");
			messageDialog.setMessageTag("UPGRADE_FORCE");
			messageDialog.setTitleTag(new UpgradeChoiceListener(this, curVersionName, url) );
			messageDialog.setCancelable(true);
			messageDialog.setOnCancelListener(new ForceUpgradeCancelListener(this, curVersionName));
			app.getStatsReporter().addStat("btn_upgradedialog`qzgx``");
		} else {
			messageDialog.setButton1Text("取消");
			messageDialog.setMessageTag("UPGRADE");
			messageDialog.setTitleTag(new UpgradeDialogListener(this, curVersionName, url));
			messageDialog.setCancelable(true);
			messageDialog.setOnCancelListener(new UpgradeCancelListener(this, curVersionName));
			app.getStatsReporter().addStat("btn_upgradedialog`zcgx``");
		}
		messageDialog.setMessageText(upgradeInfo);
		messageDialog.showWithOptions(true, false);
	}

	/**
	 * A null record shows nothing.
	 */
	private void askDeleteRecord(DownloadTask downloadRecord) {
		if (downloadRecord != null) {
			if (messageDialog == null)
				messageDialog = new MessageBox(MainActivity.this, this);
			messageDialog.setTitleText("删除");
			messageDialog.setButton1Text("取消");
			messageDialog.setButton2Text("确认");
			// State 3 names the package in the message using downloadRecord.appName; every other
			// state shows the generic delete text.
			if (downloadRecord.state == 3) {
				messageDialog.setMessageText("确定删除" + downloadRecord.appName + "安装包?");
			} else {
				messageDialog.setMessageText("确定删除该下载任务?");
			}
			messageDialog.setMessageTag("ASK_DELETE_DOWNLOAD_RECORD");
			messageDialog.setTitleTag(new DeleteDownloadListener(this, downloadRecord));
			messageDialog.showWithOptions(true, false);
		}
	}
	
	/**
	 * A size above 0 is formatted into the message; 0 or a negative size gives the message without
	 * a size.
	 */
	private void askDownloadOnMobile(long downloadSize, DialogCallback cb) {
		if (messageDialog == null) {
			messageDialog = new MessageBox(MainActivity.this, this);
		}
		messageDialog.setTitleText("信息");
		messageDialog.setButton1Text("取消");
		messageDialog.setButton2Text("确认");
		if (downloadSize > 0) {
			messageDialog.setMessageText("您当前处于非WiFi网络环境, 请求下载文件"
					+ FileUtil.formatSize(downloadSize) + ", 继续下载吗?");
		} else {
			messageDialog.setMessageText("您当前处于非WiFi网络环境, 继续下载吗?");
		}
		messageDialog.setMessageTag("ASK_DOWNLOAD");
		messageDialog.setTitleTag(cb);
		messageDialog.showWithOptions(true, false);
	}

	final void askReplaceConflict(DialogCallback cb) {
		if (messageDialog == null) {
			messageDialog = new MessageBox(MainActivity.this, this);
		}
		messageDialog.setTitleText("版本升级");
		messageDialog.setButton1Text("取消");
		messageDialog.setButton2Text("确定");
		messageDialog.setMessageText("当前安装包与现有安装包签名冲突,请卸载现有安装包后再安装.");
		messageDialog.setMessageTag("REMOVEAPP");
		messageDialog.setTitleTag(cb);
		messageDialog.showWithOptions(true, false);
	}

	/**
	 * The stat is recorded on each call, even if the user cancels. While the download service
	 * reports active downloads, the prompt adds a checkbox, shown checked, and uses
	 * QuitConfirmListener; otherwise it uses QuitListener with no checkbox.
	 */
	private void confirmExit() {
		if (messageDialog == null) {
			messageDialog = new MessageBox(MainActivity.this, this);
		}
		app.getStatsReporter().addStat("btn_quit`gd_sz_tc``");
		messageDialog.setTitleText("退出");
		messageDialog.setButton1Text("取消");
		messageDialog.setButton2Text("确定");
		messageDialog.setMessageTag("EXIT");
		if (app.getDownloadService() != null && app.getDownloadService().getActiveCount() > 0) {
			messageDialog.setMessageText("您还有未完成的下载任务,确定退出?");
			messageDialog.setCheckBoxText("退出后继续未完成项下载");
			messageDialog.setCheckBoxChecked(true);
			messageDialog.setCheckBoxTag("DOWNLOADING");
			messageDialog.setTitleTag(new QuitConfirmListener(this));
			messageDialog.showWithOptions(true, true);
		} else {
			messageDialog.setMessageText("确定退出九游游戏中心？");
			messageDialog.setTitleTag(new QuitListener(this));
			messageDialog.showWithOptions(true, false);
		}
	}

	/**
	 * Exceptions thrown by show are printed and swallowed, so a failed show does not propagate to
	 * the caller.
	 */
	private void showLoadingDialog(String msg, boolean cancelable) {
		if (loadingDialog == null) {
			loadingDialog = new SpinningDialog(this);
		}
		loadingDialog.setMessageText(msg);
		try {
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skipped while the activity is finishing.
	 */
	final void hideLoadingDialog() {
		if (loadingDialog != null && !isFinishing())
			loadingDialog.dismissIfShowing();
	}

	/**
	 * The url is handed to UpgradeService as the "appUrl" extra.
	 */
	final void startUpgradeService(String upgradeUrl) {
		Intent intent = new Intent(this, UpgradeService.class);
		intent.putExtra("appUrl", upgradeUrl);
		startService(intent);
		app.showShortToast("启动后台下载...");
	}

	/**
	 * The progress dialog is created even when the url is null, in which case only a toast
	 * appears. Otherwise the dialog cannot be cancelled and AsyncDownloadTask receives it along
	 * with the url.
	 */
	final void startDownload(String appUrl) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		if (appUrl == null) {
			app.showShortToast("更新地址出错.");
		} else {
			progressDialog.setCancelable(false);
			progressDialog.show();
			new AsyncDownloadTask(this, progressDialog).execute(appUrl);
		}
	}

	/**
	 * The payload must hold a nested "jsonObj" with "gameid", "gamename" and "gameversion"; any
	 * missing key or wrong type is printed, and no dialog appears.
	 */
	private void showReportDialog(JSONObject object) {
		if (object != null) {
			try {
				JSONObject jsonObj = object.getJSONObject("jsonObj");
				showGameReportDialog(jsonObj.getString("gameid"), jsonObj.getString("gamename"), jsonObj.getString("gameversion"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The report dialog is created once and reused; the new callback replaces the previous one in
	 * the title tag, which onClick reads.
	 */
	private void showGameReportDialog(final String gameId, final String gameName, final String gameVersion) {
		if (reportDialog == null) {
			reportDialog = new ReportDialog(this, this);
		}
		reportDialog.setTitleTag(new ReportConfirmListener(this, gameId, gameName, gameVersion));
		reportDialog.show();
	}

	/**
	 * Returns true only when the response's "status" equals "000000"; a null response, a missing
	 * status or any exception returns false.
	 */
	final boolean submitReport(String gameId, String gameVersion, String reportContent, String userId) {
		try {
			JSONObject resultObj = ApiClient.reportGame(this, gameId, gameVersion, reportContent, userId);
			if (resultObj != null && "000000".equals(resultObj.getString("status"))) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses the same loadingDialog as showLoadingDialog, so both change one dialog's text.
	 */
	public void showLoading(String msg) {
		if (loadingDialog == null) {
			loadingDialog = new SpinningDialog(this);
		}
		loadingDialog.setMessageText(msg);
		try {
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sliding is changed only when isMenuShowing differs from the value isMenuEnabledFor computes
	 * for the page class.
	 */
	private void updateMenuState(Class clazz) {
		if (slidingMenu != null && slidingMenu.getSlidingMenu() != null) {
			boolean enable = isMenuEnabledFor(clazz);
			if (slidingMenu.isMenuShowing() != enable) {
				slidingMenu.setSlidingEnabled(enable);
			}
		}
	}

	/**
	 * Only MainPage can return true. Its states are tested in order and the first match wins: home
	 * gives false, while categories, my games and rank give true; no match gives false.
	 * currentPage is cast to MainPage, which holds because pushPage and popPage pass currentPage's
	 * own class.
	 */
	public boolean isMenuEnabledFor(Class clazz) {
		if (clazz.getName().equals(MainPage.class.getName())) {
			MainPage page = ((MainPage) currentPage);
			if (page.isHomePage()) {
				return false;
			} else if (page.isCategoriesPage()) {
				return true;
			} else if (page.isMyGamesPage()) {
				return true;
			} else if (page.isRankPage()) {
				return true;
			} else if (page.canPauseSlidingMenu()) {
				return false;
			} else if (page.isNetGamePage()) {
				return false;
			}
		}
		return false;
	}
}
