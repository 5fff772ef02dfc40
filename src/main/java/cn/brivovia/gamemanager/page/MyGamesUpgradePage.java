/*
 * Shows the installed games that have an upgrade available, in two groups of an expandable list:
 * games to upgrade, and games the user chose to ignore. Three sources are joined by package name:
 * the upgradable-apps JSON saved in shared preferences, the ignore list and download records from
 * the database, and the installed-games map. After that, download and package events from the
 * event bus change each item's download task and its visible row. Button clicks choose their
 * action from the button's current text, then start, pause, resume or install downloads, or move
 * items between the groups.
 */
package cn.brivovia.gamemanager.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.download.DownloadHelper;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.model.UpgradeInfo;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.model.ScheduledItem;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 可升级的游戏列表
 *
 */
public class MyGamesUpgradePage extends BasePage implements View.OnClickListener, ExpandableListView.OnChildClickListener, MessageListener {
	/**
	 * Maps package name to the GameItem in the upgrade group only. Event handlers use it to find a
	 * row, so ignored items get no event updates.
	 */
	private Map itemsByPackage = new HashMap();
	private List upgradeItems = new ArrayList();
	private List ignoredItems = new ArrayList();
	/**
	 * Packages whose download was cancelled while they had no upgrade-group item. unignoreItem
	 * checks it to drop the stale download task when such an item comes back.
	 */
	private JSONObject ignoredApps = new JSONObject();

	/**
	 * Package name to DownloadTask, filled from the download table. A later record for the same
	 * package replaces an earlier one.
	 */
	JSONObject downloadTasks = new JSONObject();
	/**
	 * Parsed from the saved pref. It stays null until a load finds a non-empty pref, so code that
	 * reads it has to allow for null.
	 */
	private JSONObject upgradableApps;

	private ExpandableListView listView;
	private TextView emptyNotice;

	private UpgradeListAdapter adapter;
	private Button upgradeAllButton;
	/**
	 * Field initializers run after the BasePage constructor returns, so context and app must
	 * already be set there for this line and the ones below.
	 */
	private SharedPreferences prefs = context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
	PackageManager packageManager = app.getPackageManager();

	/**
	 * Set once a load sees at least one installed game. INSTALLED_GAMES_LOADED then skips its
	 * reload.
	 */
	private boolean installedLoaded;
	private DatabaseManager databaseManager = app.getDatabaseManager();

	public MyGamesUpgradePage(Context context) {
		super(context, R.layout.main_my_games_upgrade_page);
		resources = context.getResources();
		// Cached so onClick can tell the un-ignore button apart by its text.
		ignoreCancelText = resources.getText(R.string.ignore_cancel).toString();
		emptyNotice = (TextView) findViewById(R.id.tvEmptyListNotice);
		listView = (ExpandableListView) findViewById(R.id.lvUpgradeList);
		listView.setLongClickable(true);

		upgradeAllButton = ((Button) findViewById(R.id.btnUpgradeAll));
		upgradeAllButton.setOnClickListener(this);

		// Every registration comes before the first load starts, so events posted while loading
		// still reach onMessage.
		eventBus.register(MessageType.MY_GAMES_UPGRADABLE_APP_COUNT, this);
		eventBus.register(MessageType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
		eventBus.register(MessageType.DOWNLOAD_EVENT_PREPARE, this);
		eventBus.register(MessageType.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH, this);
		eventBus.register(MessageType.DOWNLOAD_EVENT_STOP, this);
		eventBus.register(MessageType.DOWNLOAD_EVENT_RESUME, this);
		eventBus.register(MessageType.DOWNLOAD_EVENT_CANCEL, this);
		eventBus.register(MessageType.DOWNLOAD_EVENT_COMPLETE, this);
		eventBus.register(MessageType.DOWNLOAD_EVENT_ERROR, this);
		eventBus.register(MessageType.DOWNLOAD_EVENT_PROGRESS_UPDATE, this);
		eventBus.register(MessageType.PACKAGE_UNINSTALLED, this);
		eventBus.register(MessageType.HAS_UPGRADE_APP_LIST, this);
		eventBus.register(MessageType.DELETE_DOWNLOAD_RECORD_COMPLETE, this);
		eventBus.register(MessageType.PACKAGE_START_SILENT_INSTALL, this);
		eventBus.register(MessageType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, this);
		eventBus.register(MessageType.PACKAGE_INSTALLED, this);
		eventBus.register(MessageType.INSTALLED_GAMES_LOADED, this);

		// The load runs in the background, so the lists are empty until it completes.
		startLoad();
	}

	@Override
	public void onTitleClick() {
		super.onTitleClick();
		// Scrolls the list back to its top when the page title is clicked.
		listView.scrollTo(0, 0);
	}

	private void startLoad() {
		ThreadUtil.runInBackground(new RefreshRunnable(this));
	}

	/**
	 * Holds the two group lists in order: index 0 is upgrades and index 1 is ignored.
	 */
	List groups;

	/**
	 * Rebuilds both lists from the saved upgradable-apps JSON. An app goes in only if it is
	 * installed and listed as upgradable with complete upgrade info, or if it is installed and
	 * ignored. When the pref is empty, both lists stay empty.
	 */
	void loadUpgradeList() {
		upgradeItems = new ArrayList();
		ignoredItems = new ArrayList();
		String upgradableAppsStr = prefs.getString("pref_upgradable_apps", null);

		try {
			// Copied into a JSON object only so that has() can be used as a set lookup further
			// down.
			List ignoredPackages = databaseManager.getIgnoreUpgrades();// 得到忽略的包名列表
			JSONObject ignoredAppIds = new JSONObject();
			if(ignoredPackages != null && ignoredPackages.size() > 0){
				for(int i=ignoredPackages.size()-1; i>-1; i--){
					String pkgName = (String) ignoredPackages.get(i);
					ignoredAppIds.put(pkgName, pkgName);
				}
			}
			Map installedApps = app.getGameInfoManager().getInstalledGamesByPackage();// 当前页面所有已经安装的游戏Map<游戏包名, 已安装游戏信息封装类>

			// An empty map means the installed games have not loaded yet. The
			// INSTALLED_GAMES_LOADED handler builds the list once they have.
			if(installedApps.size() > 0)
				installedLoaded = true;
			if (upgradableAppsStr != null && !"".equals(upgradableAppsStr)) {
				List tasks = databaseManager.getDownloads();//下载表里的所有记录
				for(int i=0; i<tasks.size(); i++){
					DownloadTask task = (DownloadTask) tasks.get(i);
					downloadTasks.put(task.packageName, task);
				}
				upgradableApps = new JSONObject(upgradableAppsStr);
				for (Iterator iterator = upgradableApps.keys(); iterator.hasNext();) {
					String pkgName = (String) iterator.next();
					if (installedApps.containsKey(pkgName)) {
						InstalledPackage installed = (InstalledPackage) installedApps.get(pkgName);
						// Missing or mistyped upgrade fields give null, and the app is skipped
						// completely, even if it is on the ignore list.
						installed.upgradeInfo = parseUpgradeInfo(upgradableApps.getJSONObject(pkgName), pkgName);
						if (installed.upgradeInfo == null)
							continue;

						GameItem i = new GameItem(this, installed, null);
						i.state = new ItemState(this, (byte) 0);
						// isNull is true both for a missing key and for JSON null, so an item with
						// no record keeps a null downloadInfo.
						if(!downloadTasks.isNull(pkgName)){
							i.downloadInfo = (DownloadTask) downloadTasks.get(pkgName);
						}
						// Ignored packages still get an upgradeInfo on their installed object but
						// are left out of the upgrade group. The loop below adds them to the
						// ignored group.
						if (!ignoredAppIds.has(pkgName)) {
							upgradeItems.add(i);
							itemsByPackage.put(pkgName, i);
						}
					}
				}

				if(ignoredPackages!=null && ignoredPackages.size()>0){
					// Goes through the ignore list in its stored order and keeps only packages
					// that are still installed.
					for(int i=0; i<ignoredPackages.size(); i++){
						String pkgName = (String) ignoredPackages.get(i);
						if(installedApps.containsKey(pkgName)){
							InstalledPackage installed = (InstalledPackage) installedApps.get(pkgName);
							GameItem i1 = new GameItem(this, installed, null);
							i1.state = new ItemState(this, (byte) 0);
							ignoredItems.add(i1);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when any of versionName, description, size or gameId is missing or has the
	 * wrong type. The whole JSON object is kept so it can be reused later to start a download.
	 */
	private UpgradeInfo parseUpgradeInfo(JSONObject upgradeInfo, String pkgName) {
		UpgradeInfo version = null;
		try {
			version = new UpgradeInfo(pkgName, upgradeInfo.getString("versionName"), upgradeInfo.getString("description"),
					upgradeInfo.getLong("size"), upgradeInfo.getInt("gameId"), upgradeInfo);
		} catch (JSONException e) {
		}

		return version;
	}

	String ignoreCancelText;
	Resources resources;

	/**
	 * 发送可升级游戏个数
	 */
	final void postUpgradeCount() {
		// Posted before the views refresh, so listeners get the new count even when the page has
		// no view changes to make.
		eventBus.post(MessageType.UPDATE_UPGRADE_APP_COUNT, Integer.valueOf(upgradeItems.size()), 3);
		refreshViews();
	}

	/**
	 * 刷新页面样式
	 */
	final void refreshViews() {
		boolean hasAvaliableTask = false;
		for (int i = 0; i < upgradeItems.size(); i++) {
			GameItem item = (GameItem) upgradeItems.get(i);

			// The button stays enabled if any upgrade item has no task yet, or has a task in state
			// 2, the state that stop and error events set. Example: items with states 1 and 2
			// enable it; states 1 and 3 disable it.
			if ((item.downloadInfo != null && item.downloadInfo.state == 2)|| item.downloadInfo == null) {
				hasAvaliableTask = true;
				break;
			}
		}

		upgradeAllButton.setEnabled(hasAvaliableTask);

		// The empty notice shows only when both groups are empty. One ignored game alone is enough
		// to keep the list visible.
		if (upgradeItems.size() == 0 && ignoredItems.size() == 0) {
			emptyNotice.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			emptyNotice.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 处理该页面的消息
	 */
	@Override
	public void onMessage(PooledMessage msg) {
		switch (msg.type) {
		case HAS_UPGRADE_APP_LIST:// 收到可升级游戏列表
			// A new saved list rebuilds both groups from scratch.
			startLoad();
			break;
		case DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK://新增任务
			DownloadTask task1 = (DownloadTask) msg.data;
			GameItem item = (GameItem) itemsByPackage.get(task1.packageName);
			if(item!=null){
				item.downloadInfo = task1;
				// State 1 is set right away, so upgradeAll skips this task until a stop or error
				// moves it to state 2.
				item.downloadInfo.state = 1;
			}
			break;
		case DOWNLOAD_EVENT_PREPARE://准备下载状态消息响应
			DownloadTask task = (DownloadTask) msg.data;
			item = (GameItem) itemsByPackage.get(task.packageName);
			// Only items in the upgrade group are changed. The row lookup returns null when the
			// row is scrolled out of view.
			if (item != null && itemsByPackage.containsKey(task.packageName)) {
				item.downloadInfo.state = 0;
				UpgradeViewHolder holder = getItemView(item);
				if(holder!=null){
					holder.progressBar.setVisibility(View.VISIBLE);
				}
			}
			break;
		case DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH://收到文件长度消息
			ScheduledItem s = (ScheduledItem) msg.data;
			item = (GameItem) itemsByPackage.get(s.target.packageName);
			if (item != null) {
				// Only the data is updated here. The bar is redrawn by the next progress event or
				// the next time the row is bound.
				item.downloadInfo.fileLength = s.endTime;
				item.downloadInfo.state = 1;
			}
			break;
		case DOWNLOAD_EVENT_STOP://下载暂停
			DownloadTask task2 = (DownloadTask) msg.data;
			item = (GameItem) itemsByPackage.get(task2.packageName);
			// The row is looked up before the null check on the item. Both branches stop and
			// resume rebind with mode 0, which sets the button text and progress mode from the new
			// state.
			UpgradeViewHolder viewCache = getItemView(item);
			if (item != null && itemsByPackage.containsKey(task2.packageName)) {
				item.downloadInfo.state = 2;
				if (viewCache != null)
					bindItemState(item.downloadInfo, viewCache, 0);
			}
			break;
		case DOWNLOAD_EVENT_RESUME://重启下载
			ScheduledItem s1 = (ScheduledItem) msg.data;
			item = (GameItem) itemsByPackage.get(s1.target.packageName);
			viewCache = getItemView(item);
			if (item != null && itemsByPackage.containsKey(s1.target.packageName)) {
				item.downloadInfo.state = 0;
				if (viewCache != null)
					bindItemState(item.downloadInfo, viewCache, 0);
			}
			break;
		case DOWNLOAD_EVENT_CANCEL://用户取消下载任务消息
			task = (DownloadTask) msg.data;
			item = (GameItem) itemsByPackage.get(task.packageName);
			if (item != null) {
				// Clearing the task makes the row act like a fresh upgrade: the Upgrade text, the
				// ignore button enabled, and the progress reset to zero.
				item.downloadInfo = null;
				UpgradeViewHolder viewCache1 = getItemView(item);
				if (viewCache1 != null) {
					viewCache1.upgradeButton.setText(resources.getText(R.string.upgrade));
					viewCache1.ignoreButton.setEnabled(true);
					setProgressMode(viewCache1, false);
					viewCache1.progressBar.setProgress(0);
					viewCache1.progressText.setText("0.0K/0.0K");
				}
			} else {
				try {
					// The cancelled package has no upgrade-group item, which covers ignored games.
					// It is recorded so unignoreItem drops that item's old task when the game is
					// restored.
					ignoredApps.put(task.packageName, "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case DOWNLOAD_EVENT_PROGRESS_UPDATE://下载进度更新
			s = (ScheduledItem) msg.data;
			item = (GameItem) itemsByPackage.get(s.target.packageName);
			if (item != null){
				// startTime holds received bytes and endTime holds total bytes here, matching
				// updateProgress's arguments.
				item.downloadInfo.downloadedBytes = s.startTime;
				viewCache = getItemView(item);
				if (viewCache != null){
					updateProgress(viewCache, s.startTime, s.endTime);
				}
			}
			break;
		case DOWNLOAD_EVENT_COMPLETE://下载完成
			task = (DownloadTask) msg.data;
			item = (GameItem) itemsByPackage.get(task.packageName);
			if (item != null) {
				// State 3 is shared by complete, silent-install and clear-installing events. They
				// differ only in the button text and whether each button is enabled.
				item.downloadInfo.state = 3;
				UpgradeViewHolder viewCache1 = getItemView(item);
				if (viewCache1 != null) {
					setProgressMode(viewCache1, false);
					viewCache1.ignoreButton.setEnabled(true);
					viewCache1.installButton.setText(resources.getString(R.string.install));
					viewCache1.upgradeButton.setVisibility(View.GONE);
					viewCache1.installButton.setVisibility(View.VISIBLE);
					viewCache1.installButton.setEnabled(true);
				}
			}
			break;
		case DOWNLOAD_EVENT_ERROR://下载错误消息
			task = (DownloadTask) msg.data;
			item = (GameItem) itemsByPackage.get(task.packageName);
			if (item != null)
				item.downloadInfo.state = 2;
			break;
		case PACKAGE_UNINSTALLED://卸载
			InstalledPackage p = (InstalledPackage) msg.data;
			item = (GameItem) itemsByPackage.get(p.packageInfo.packageName);
			// An uninstalled game is removed from the saved pref as well, so the next reload does
			// not list it again. The count is posted even if the package was not in the upgrade
			// group.
			if (item != null) {
				itemsByPackage.remove(p.packageInfo.packageName);
				upgradeItems.remove(item);
				adapter.notifyDataSetChanged();
				upgradableApps.remove(p.packageInfo.packageName);
				prefs.edit().putString("pref_upgradable_apps", upgradableApps.toString()).commit();
			}
			postUpgradeCount();

			break;
		case PACKAGE_START_SILENT_INSTALL://进入安装状态
			task = (DownloadTask) msg.data;
			item = (GameItem) itemsByPackage.get(task.packageName);
			if (item != null) {
				item.downloadInfo.state = 3;
				UpgradeViewHolder viewCache1 = getItemView(item);
				if (viewCache1 != null) {
					setProgressMode(viewCache1, false);
					viewCache1.upgradeButton.setEnabled(false);
					viewCache1.ignoreButton.setEnabled(true);
					viewCache1.installButton.setText(resources.getString(R.string.installing));
					viewCache1.upgradeButton.setVisibility(View.GONE);
					viewCache1.installButton.setVisibility(View.VISIBLE);
					// Install is disabled while installing. The clear-state event below enables it
					// again with the Install text.
					viewCache1.installButton.setEnabled(false);
				}
			}
			break;
		case PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE://返回到安装阶段
			task = (DownloadTask) msg.data;
			item = (GameItem) itemsByPackage.get(task.packageName);
			if (item != null) {
				item.downloadInfo.state = 3;
				UpgradeViewHolder viewCache1 = getItemView(item);
				if (viewCache1 != null) {
					setProgressMode(viewCache1, false);
					viewCache1.upgradeButton.setEnabled(true);
					viewCache1.ignoreButton.setEnabled(true);
					viewCache1.installButton.setText(resources.getString(R.string.install));
					viewCache1.upgradeButton.setVisibility(View.GONE);
					viewCache1.installButton.setVisibility(View.VISIBLE);
					viewCache1.installButton.setEnabled(true);
				}
			}
			break;
		case DELETE_DOWNLOAD_RECORD_COMPLETE://删除下载记录消息
			clearDownloadTasks((List) msg.data);
			break;
		case PACKAGE_INSTALLED://安装完成消息
			// The installed package is the first element of the Pair. An upgrade that finishes
			// installing leaves the list and the pref, just like an uninstall.
			p = (InstalledPackage) ((Pair) msg.data).first;
			item = (GameItem) itemsByPackage.get(p.packageInfo.packageName);
			if (item != null) {
				itemsByPackage.remove(p.packageInfo.packageName);
				upgradeItems.remove(item);
				adapter.notifyDataSetChanged();
				upgradableApps.remove(p.packageInfo.packageName);
				prefs.edit().putString("pref_upgradable_apps", upgradableApps.toString()).commit();
			}
			postUpgradeCount();
			break;

		case INSTALLED_GAMES_LOADED:// 已安装游戏加载完毕
			// Reloads only if the first load ran before any installed games were available.
			if(!installedLoaded) {
				loadUpgradeList();
				bindGroups();
				postUpgradeCount();
			}
			break;
		}
		// Runs after every message, so the empty notice and the upgrade-all button always match
		// the current lists.
		refreshViews();
	}

	/**
	 * Detaches deleted download records from matching upgrade items and redraws the list for each
	 * match, so rows return to the Upgrade state.
	 */
	private void clearDownloadTasks(List deletedTasks) {
		for (int i = 0; i < deletedTasks.size(); i++) {
			DownloadTask t = (DownloadTask) deletedTasks.get(i);
			if (itemsByPackage.containsKey(t.packageName)) {
				GameItem item = (GameItem) itemsByPackage.get(t.packageName);
				if (item != null) {
					item.downloadInfo = null;
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updateProgress(UpgradeViewHolder container, long receivedBytes, long totalBytes) {
		// A total of zero is skipped so there is no division by zero. Example: 512 of 2048 bytes
		// gives 100*512/2048 = 25 percent.
		if(totalBytes != 0){
			int progress = (int)(100L*receivedBytes/totalBytes);
			container.progressBar.setProgress(progress);
			container.progressText.setText(FileUtil.formatSize(receivedBytes) + "/" + FileUtil.formatSize(totalBytes));
		}

	}

	/**
	 * Group order is 0 for upgrades and 1 for ignored items, and onChildClick and the adapter rely
	 * on this. groups holds the list objects that exist at the moment of this call; a reload
	 * refreshes the existing adapter.
	 */
	public void bindGroups() {
		groups = new ArrayList();
		groups.add(upgradeItems);
		groups.add(ignoredItems);

		// The adapter, its listeners and group expansion are set up only on the first call. Later
		// calls just refresh the adapter against the new lists.
		if (adapter == null) {
			adapter = new UpgradeListAdapter(this);
			listView.setAdapter(adapter);
			listView.setOnChildClickListener(this);
			listView.setOnGroupClickListener(new NoopGroupClickListener(this));

			for (int i = 0; i < groups.size(); i++)
				listView.expandGroup(i);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		// The button is disabled while the click is handled. It is enabled again at the end,
		// except for upgrade-all, which stays disabled until refreshViews decides again.
		v.setEnabled(false);

		boolean buttonEnabled = true;
		switch (v.getId()) {
		// This one button id serves Stop, Resume, Upgrade and un-ignore. The action comes from its
		// current text, and the row position comes from the view holder in its tag.
		case R.id.btnUpgrade:
			UpgradeViewHolder viewCache = (UpgradeViewHolder) v.getTag();
			int position = viewCache.position;
			Button b = (Button) v;
			String action = b.getText().toString();
			// from stop to resume
			if (action.equals(resources.getString(R.string.stop))) {
				DownloadTask task = null;
				// Uses the position as an index into the upgrade group. If the item has no task
				// yet, the one loaded from the download table is looked up by package.
				GameItem item = (GameItem) upgradeItems.get(position);
				task = item.downloadInfo;
				if (task == null) {
					task = findDownloadTask(task, item);
				}

				if (task != null) {
					app.getDownloadService().stopTask(task.gameId, task.packageName, true);
					statsManager.addStat("btn_pause`wdyx_kgxyx`" + task.gameId + "`");

				}
				// The text changes right away, whether or not a task was found, and ignore becomes
				// available again while paused.
				b.setText(resources.getString(R.string.resume));
				viewCache.ignoreButton.setEnabled(true);
			}
			// from resume used to stop
			else if (action.equals(resources.getString(R.string.resume))) {
				DownloadTask task = null;
				GameItem item = (GameItem) upgradeItems.get(position);
				task = item.downloadInfo;
				if (task == null) {
					task = findDownloadTask(task, item);
				}
				if (task != null) {
					app.getDownloadService().resumeTask(task.gameId, task.packageName, true);
					statsManager.addStat("btn_continue`wdyx_kgxyx`" + task.gameId + "`");

				}
				b.setText(resources.getString(R.string.stop));
				// Ignoring is blocked while a download runs.
				viewCache.ignoreButton.setEnabled(false);
			}
			// from upgrade to begin to download
			else if (action.equals(resources.getString(R.string.upgrade))) {
				GameItem item = (GameItem) upgradeItems.get(position);
				startUpgrade(item, b, viewCache);
				statsManager.addStat("btn_upgrade`wdyx_kgxyx`" + item.packageData.rank + "`");

			}
			// from ignore to cancel the ignore
			else if (action.equals(ignoreCancelText)) {
				// Only the ignored group shows the un-ignore text, so here the position indexes
				// ignoredItems.
				viewCache = (UpgradeViewHolder) v.getTag();
				position = viewCache.position;
				GameItem item = (GameItem) ignoredItems.get(position);
				unignoreItem(viewCache, item);
				statsManager.addStat("btn_unignore`wdyx_kgxyx`" + item.packageData.rank + "`");

			}
			refreshViews();
			break;
		case R.id.btnInstall:
			viewCache = (UpgradeViewHolder) v.getTag();
			position = viewCache.position;
			GameItem item = (GameItem) upgradeItems.get(position);
			DownloadTask task = item.downloadInfo;
			if(task == null)
				task = findDownloadTask(task, item);
			if(task!=null){
				// Installation goes through the event dispatcher with the task. Nothing happens if
				// the item has no download record.
				app.getEventDispatcher().post(MessageType.INSTALL_APP, task, 3);
				statsManager.addStat("btn_install`wdyx_kgxyx`" + task.gameId + "`");

			}
			break;
		case R.id.btnUpgradeAll:
			upgradeAll();
			statsManager.addStat("btn_upgradeall`wdyx_kgxyx`" + upgradeItems.size() + "`");

			buttonEnabled = false;
			break;
		case R.id.btnIgnoreUpgrade:
			viewCache = (UpgradeViewHolder) v.getTag();
			position = viewCache.position;
			// The position is checked against the list size, because the list may have shrunk
			// since the row was bound.
			if (position < upgradeItems.size()) {
				item = (GameItem) upgradeItems.get(position);
				ignoreItem(viewCache, item);
				statsManager.addStat("btn_ignore`wdyx_kgxyx`" + item.packageData.rank + "`");

			}
			break;
		}
		if (buttonEnabled)
			v.setEnabled(true);
	}

	private void upgradeAll() {
		for (int i = 0; i < upgradeItems.size(); i++) {
			final GameItem item = (GameItem) upgradeItems.get(i);
			// Skips tasks in state 1 or 3. Items with no task start a new upgrade, and any other
			// task is resumed.
			if (item.downloadInfo == null || (item.downloadInfo.state != 3 && item.downloadInfo.state != 1)) {
				Button upgradeButton = null;
				UpgradeViewHolder container = null;
				// Child index i + 1 steps over the group header. When no view is at that index,
				// startUpgrade gets a null button and holder and leaves the row's buttons as they
				// are.
				final LinearLayout linearLayout = (LinearLayout) listView.getChildAt(i + 1);
				if (linearLayout != null) {
					upgradeButton = ((Button)linearLayout.findViewById(R.id.btnUpgrade));
					container = (UpgradeViewHolder) linearLayout.getTag();
				}

				if (item.downloadInfo == null) {
					startUpgrade(item, upgradeButton, container);
					statsManager.addStat("btn_upgrade`wdyx_kgxyx`" + item.packageData.rank + "`");

				} else {
					DownloadTask task = item.downloadInfo;
					app.getDownloadService().resumeTask(task.gameId, task.packageName, true);
					statsManager.addStat("btn_continue`wdyx_kgxyx`" + task.gameId + "`");

				}
			}
		}
		// Forces the visible rows to rebind, since their buttons may not have been changed
		// directly.
		listView.invalidateViews();
	}

	/**
	 * Returns the passed task unchanged when the download table has no record for the package. A
	 * record that is found is also cached on the item.
	 */
	private DownloadTask findDownloadTask(DownloadTask task, GameItem item) {
		String name = item.packageData.packageInfo.packageName;
		if (!downloadTasks.isNull(name)) {
			try {
				item.downloadInfo = (DownloadTask) downloadTasks.get(name);
				task = item.downloadInfo;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return task;
	}

	private void startUpgrade(GameItem item, Button button, UpgradeViewHolder holder) {
		String appName = item.packageData.label;
		// Falls back to the label from PackageManager when the stored label is null or empty.
		if(appName == null || "".equals(appName)){
			appName = (String) packageManager.getApplicationLabel(item.packageData.packageInfo.applicationInfo);
		}

		DownloadTask existsTask = databaseManager.findDownload(item.packageData.upgradeInfo.gameId, item.packageData.upgradeInfo.packageName);
		// An existing download record for this game and package is resumed instead of starting a
		// second download. The button text is left for the events to update.
		if (existsTask != null) {
			item.downloadInfo = existsTask;
			app.getDownloadService().resumeTask(item.downloadInfo.gameId, item.downloadInfo.packageName, true);

			return;
		}

		// buildUpgradeInfo writes into the upgrade info's own JSON object, so the added keys stay
		// on it after this call.
		JSONObject upgradeInfo = buildUpgradeInfo(item.packageData.upgradeInfo.json, item.packageData.packageInfo.packageName, appName);
		if (upgradeInfo == null)
			return;
		DownloadHelper.startDownload(upgradeInfo);

		// The extra stat is recorded only when the pref flag is set, tagged with the stored id,
		// which defaults to 0.
		if(prefs.getBoolean("pref_key_from_notifictions_upgrade", false)){
			int id = prefs.getInt("pref_key_from_notifictions_id", 0);
			statsManager.addStat("btn_upgrade`wdyx_kgxyx_xx`" + item.packageData.rank + "`" + id);
			Logger.verbose("wdyx_kgxyx_xx>>>>>>" + item.packageData.rank + "`" + id);
		}

		if(holder!=null && button != null){
			switchButtonState(holder, button);
			holder.ignoreButton.setEnabled(false);
		}
		try {
			// Looks up the record the new download just created, matching on package name and
			// version code, so that later clicks find the task on the item. If no record matches
			// yet, downloadInfo stays null.
			List data = databaseManager.getDownloads();
			for(int i=0; i<data.size(); i++){
				DownloadTask task = (DownloadTask) data.get(i);

				if(task.packageName.equals(upgradeInfo.getString("pkgName")) && task.versionCode == upgradeInfo.getInt("versionCode")){
					item.downloadInfo = task;
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Moves the button text one step: Stop to Resume, Resume to Stop, Install to Installing,
	 * Upgrade to Stop. Only the Upgrade step also switches the row into progress mode.
	 */
	private void switchButtonState(UpgradeViewHolder cache, Button recv) {
		String action = recv.getText().toString();
		if (action.equals(resources.getString(R.string.stop))) {
			recv.setText(resources.getString(R.string.resume));
		} else if (action.equals(resources.getString(R.string.resume))) {
			recv.setText(resources.getString(R.string.stop));
		} else if(action.equals(resources.getString(R.string.install))){
			recv.setText(resources.getString(R.string.installing));
		} else if (action.equals(resources.getString(R.string.upgrade))) {
			recv.setText(resources.getString(R.string.stop));
			setProgressMode(cache, true);
		}
	}

	/**
	 * Shows either the six version and size views or the progress bar with its text, never both.
	 */
	private void setProgressMode(UpgradeViewHolder container, boolean progressing) {
		if (progressing) {
			container.newVersionView.setVisibility(View.GONE);
			container.titleNewView.setVisibility(View.GONE);
			container.titleNowView.setVisibility(View.GONE);
			container.currentVersionView.setVisibility(View.GONE);
			container.fileLengthView.setVisibility(View.GONE);
			container.intervalView.setVisibility(View.GONE);
			container.progressBar.setVisibility(View.VISIBLE);
			container.progressText.setVisibility(View.VISIBLE);
		} else {
			container.newVersionView.setVisibility(View.VISIBLE);
			container.titleNewView.setVisibility(View.VISIBLE);
			container.titleNowView.setVisibility(View.VISIBLE);
			container.currentVersionView.setVisibility(View.VISIBLE);
			container.fileLengthView.setVisibility(View.VISIBLE);
			container.intervalView.setVisibility(View.VISIBLE);
			container.progressBar.setVisibility(View.GONE);
			container.progressText.setVisibility(View.GONE);
		}
	}

	/**
	 * With mode 0 the row is fully set up from the task state. Any other mode only hides progress
	 * for tasks that are neither missing nor in state 3. No task shows Upgrade; state 3 shows an
	 * enabled Install; state 2 shows Resume; state 5 shows a disabled Installing; any other state
	 * shows Stop with ignore disabled.
	 */
	void bindItemState(DownloadTask task, UpgradeViewHolder cache, int mode) {
		if (task == null || task.state == 3) {
			if(task!= null && task.state==3 && mode == 0){
				setProgressMode(cache, false);
				cache.upgradeButton.setText(resources.getText(R.string.install));
				cache.upgradeButton.setVisibility(View.GONE);
				cache.installButton.setVisibility(View.VISIBLE);
				cache.installButton.setEnabled(true);
			}else{
				cache.upgradeButton.setVisibility(View.VISIBLE);
				cache.installButton.setVisibility(View.GONE);
			}


			cache.ignoreButton.setEnabled(true);
			setProgressMode(cache, false);
		}else{
			// The progress is redrawn from the stored byte counts before the buttons are chosen,
			// even when mode leaves progress hidden.
			updateProgress(cache, task.downloadedBytes, task.fileLength);

			if (mode == 0) {
				setProgressMode(cache, true);
				if (task.state == 2) {
					cache.upgradeButton.setText(resources.getText(R.string.resume));
					cache.ignoreButton.setEnabled(true);
					cache.upgradeButton.setVisibility(View.VISIBLE);
					cache.installButton.setVisibility(View.GONE);
				} else if(task.state == 5){
					cache.installButton.setText(resources.getText(R.string.installing));
					cache.upgradeButton.setVisibility(View.GONE);
					cache.installButton.setVisibility(View.VISIBLE);
					cache.installButton.setEnabled(false);
					cache.upgradeButton.setEnabled(false);
					cache.ignoreButton.setEnabled(false);
				}else {
					cache.upgradeButton.setText(resources.getText(R.string.stop));
					cache.ignoreButton.setEnabled(false);
					cache.upgradeButton.setVisibility(View.VISIBLE);
					cache.installButton.setVisibility(View.GONE);
				}
			} else {
				setProgressMode(cache, false);
			}
		}
	}

	/**
	 * Adds the keys the download helper reads, copying iconUrl to appIconUrl and packageId to id.
	 * A missing iconUrl returns null, so the caller starts no download.
	 */
	private JSONObject buildUpgradeInfo(JSONObject result, String pkgName, String appName) {
		try {
			result.put("appIconUrl", result.getString("iconUrl"));
			result.put("appName", appName);
			result.put("pkgName", pkgName);
			if(result.has("packageId"))
				result.put("id", result.get("packageId"));
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	void loadIcon(ImageView icon, Drawable drawable) {
		// The drawable and the target view are passed to a background runnable, so the calling
		// thread is not blocked.
		ThreadUtil.runInBackground(new GrayscaleIconRunnable(this, drawable, icon));
	}

	/**
	 * 恢复忽略的游戏
	 * @param cache
	 * @param item
	 */
	private void unignoreItem(UpgradeViewHolder cache, GameItem item) {
		String pkgName = item.packageData.packageInfo.packageName;
		databaseManager.removeIgnoreUpgrade(pkgName);

		// Removes by the row position, which must match the item's index in the ignored group.
		ignoredItems.remove(cache.position);

		// The game goes back into the upgrade group only if it is still listed as upgradable and
		// has upgrade info. Otherwise it simply leaves the ignored group. It is added to the end
		// of the upgrade list.
		if (upgradableApps != null && upgradableApps.has(pkgName) && item.packageData.upgradeInfo != null) {
			if (ignoredApps.has(pkgName)) {
				item.downloadInfo = null;
				ignoredApps.remove(pkgName);
			}

			itemsByPackage.put(pkgName, item);
			upgradeItems.add(item);
		}

		adapter.notifyDataSetChanged();
		postUpgradeCount();
	}

	@SuppressLint("ResourceAsColor")
	private void ignoreItem(UpgradeViewHolder cache, GameItem item) {
		cache.ignoreButton.setTextColor(resources.getColor(R.color.black_pressed));
		String pkgName = item.packageData.packageInfo.packageName;
		app.getDatabaseManager().addIgnoreUpgrade(pkgName);

		// The item moves to the top of the ignored group and out of the package map, so download
		// events no longer update its row.
		upgradeItems.remove(cache.position);
		itemsByPackage.remove(pkgName);
		ignoredItems.add(0, item);

		adapter.notifyDataSetChanged();
		postUpgradeCount();
	}

	private UpgradeViewHolder getItemView(GameItem item) {

		int p = upgradeItems.indexOf(item);
		// Only the upgrade group is searched, and its header takes list position 0. Example: index
		// 2 with first visible position 1 gives child 3 - 1 = 2. Rows out of view return null.
		p += 1;// 跳过分组标题
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		UpgradeViewHolder container = null;
		if (p >= first && p <= last) {
			View view = listView.getChildAt(p - first);
			container = (UpgradeViewHolder) view.getTag();
		}
		return container;
	}

	@Override
	public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
		UpgradeViewHolder viewCache = (UpgradeViewHolder) view.getTag();

		// Only upgrade rows expand or collapse their description. The expanded flag is kept on the
		// item so the row can be bound again the same way.
		if (groupPosition == 0) {
			GameItem item = (GameItem) ((List) groups.get(groupPosition)).get(childPosition);
			ItemState state = item.state;

			if (state != null) {
				if (!state.expanded) {
					state.expanded = true;
					viewCache.upgradeDescLayout.setVisibility(View.VISIBLE);
					viewCache.divider.setVisibility(View.GONE);
				} else {
					state.expanded = false;
					viewCache.upgradeDescLayout.setVisibility(View.GONE);
					viewCache.divider.setVisibility(View.VISIBLE);
				}
			}
		}
		statsManager.addStat("btn_clickgamerow`wdyx_kgxyx`" + ((GameItem)((List) groups.get(groupPosition)).get(childPosition)).packageData.rank + "`");

		// Returning false leaves the click to the list's default handling.
		return false;
	}
}
