/*
 * Shows the user's games in a grid, merging saved download tasks, installed packages and a second
 * set of download records into one list keyed by game id and package name. The constructor
 * subscribes to download and package events, then starts rebuildItems on a background thread. The
 * rebuilt list and map reach the UI thread through GamesUiUpdater, which swaps them into the page
 * and attaches the adapter. After that, onMessage patches items in place, writes straight into the
 * visible cell found by getViewHolder, and invalidates the adapter where needed. Game info and
 * read records held as JSON feed the kaFlag and new-modify-time checks.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.View;
import android.widget.GridView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.model.ScheduledItem;
import cn.brivovia.gamemanager.install.GameInfoManager;
import cn.brivovia.gamemanager.memcache.BitmapCache;
import cn.brivovia.gamemanager.page.auxiliary.SlideMenuController;
import cn.brivovia.gamemanager.service.DownloadService;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGamesPage extends BasePage implements MessageListener {

    /**
     * Items in display order; getViewHolder treats an item's index here as its grid position, so
     * removals and insertions must keep it matched with itemMap.
     */
    List items = new ArrayList();

    /**
     * Keys are AppEnvironmentUtil.joinIntAndString(id, name): task.gameId with task.packageName, or
     * installedApp.rank with the package name, so a task and its installed package resolve to the
     * same item.
     */
    Map itemMap = new HashMap();

    /**
     * Stays null until the first rebuildItems result reaches the UI thread; handlers skip the
     * refresh until then.
     */
    GameListAdapter adapter;

    /**
     * Source of the saved download tasks and of the extra download records folded in by
     * rebuildItems.
     */
    private DatabaseManager downloadManager = app.getDatabaseManager();

    PackageManager packageManager = app.getPackageManager();

    /**
     * Pixel width of "." at the item text size, set by measureDotWidth on the background thread
     * before the first rebuild.
     */
    private int dotWidth;

    /**
     * Java runs these initializers after super(...) returns, so findViewById and getRootView see
     * whatever the BasePage constructor set up.
     */
    GridView gridView = (GridView) findViewById(R.id.gvMyGames);

    /**
     * Slide menu over the grid; it is hidden on resume and destroy, and it receives the game info
     * JSON on UPDATE_GAME_INFO.
     */
    SlideMenuController gameListHelper = new SlideMenuController(getRootView(), gridView);

    /**
     * Cache keyed the same way as itemMap; handlers drop an item's entry on prepare, resume,
     * complete, install, extraction start and state clear.
     */
    BitmapCache taskCache = app.getMemoryCache();

    Resources resources;

    /**
     * Status labels, loaded once in the constructor and written into visible cells by the event
     * handlers.
     */
    String waitingText;

    String downloadingText;

    String stoppedText;

    String downloadErrorText;

    String installingText;

    String extractingText;

    String notInstalledText;

    int iconSize;

    /**
     * Game info keyed by game id as a string. It is replaced wholesale by UPDATE_GAME_INFO and
     * read by hasKaFlag and hasNewModifyTime.
     */
    JSONObject gamesInfoJson;

    /**
     * Per-game read records keyed by game id as a string. HIDE_STRATEGIES_MARKED_ICON adds entries
     * and persists the whole object through app.setStrategiesClicked.
     */
    private JSONObject readRecordJson;

    /**
     * Set once any rebuild has seen at least one installed game and never cleared. From then on,
     * INSTALLED_GAMES_LOADED no longer triggers a rebuild.
     */
    private boolean hasPendingInstalled;

    public MyGamesPage(Context context) {
        super(context, R.layout.main_my_games_all_games_page);

        // Registration happens before the background load starts, so events raised while
        // rebuildItems runs still reach onMessage.
        eventBus.register(MessageType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_PREPARE, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_STOP, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_RESUME, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_CANCEL, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_COMPLETE, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_ERROR, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_ICON_DOWNLOADED, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_PROGRESS_UPDATE, this);
        eventBus.register(MessageType.DELETE_DOWNLOAD_RECORD_COMPLETE, this);
        eventBus.register(MessageType.GAMES_INFO_FOR_INSTALLED_GAMES_LOADED, this);
        eventBus.register(MessageType.INSTALLED_GAMES_LOADED, this);
        eventBus.register(MessageType.PACKAGE_INSTALLED, this);
        eventBus.register(MessageType.PACKAGE_UNINSTALLED, this);
        eventBus.register(MessageType.PACKAGE_START_SILENT_INSTALL, this);
        eventBus.register(MessageType.PACKAGE_START_EXTRACTING_DATA_PACKAGE, this);
        eventBus.register(MessageType.PACKAGE_EXTRACTING_DATA_PACKAGE, this);
        eventBus.register(MessageType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, this);
        eventBus.register(MessageType.HIDE_STRATEGIES_MARKED_ICON, this);
        eventBus.register(MessageType.UPDATE_GAME_INFO, this);
        eventBus.register(MessageType.UPDATE_UPGRADE_APP_COUNT, this);

        resources = this.context.getResources();
        waitingText = resources.getString(R.string.waiting_for_download);
        downloadingText = resources.getString(R.string.downloading);
        stoppedText = resources.getString(R.string.stopped);
        downloadErrorText = resources.getString(R.string.download_error);
        installingText = resources.getString(R.string.installing);
        extractingText = resources.getString(R.string.extracting);
        notInstalledText = resources.getString(R.string.not_installed);
        iconSize = resources.getDimensionPixelSize(R.dimen.game_icon_width_height);
        gamesInfoJson = app.getGameInfoManager().getGameInfo();
        readRecordJson = app.getStrategiesClicked();
        // Must stay after the resources assignment, because measureDotWidth reads resources on the
        // background thread.
        loadGamesAsync();
    }

    @Override
    public void onTitleClick() {
        super.onTitleClick();
        gridView.scrollTo(0, 0);
    }

    /**
     * Runs measureDotWidth and rebuildItems off the calling thread; the results come back through
     * GamesUiUpdater.
     */
    private void loadGamesAsync() {
        ThreadUtil.runInBackground(new InitGamesTask(this));
    }

    /**
     * Builds new collections locally instead of touching items and itemMap, so the fields the UI
     * reads change only when GamesUiUpdater swaps them in on the UI thread. The
     * INSTALLED_GAMES_LOADED and GAMES_INFO_FOR_INSTALLED_GAMES_LOADED handlers also call it
     * directly.
     */
    final void rebuildItems() {
        List items = new ArrayList();
        Map itemMap = new HashMap();

        // Used as a set of installed packages that are already paired with a task; every value is
        // null.
        Map installedApps = new HashMap();

        GameInfoManager gim = app.getGameInfoManager();
        List downloadTasks = downloadManager.getDownloads();
        for (Iterator i = downloadTasks.iterator(); i.hasNext();) {
            DownloadTask task = (DownloadTask) i.next();
            InstalledPackage installedApp = gim.getInstalledGame(task.packageName);
            // An installed package pairs with a task only when its rank equals the task's gameId.
            // For example, task gameId 7 and installed rank 3 for the same package stay apart,
            // giving two items keyed (7, pkg) and (3, pkg).
            if (installedApp != null && installedApp.rank != task.gameId) {
                installedApp = null;
            }
            GameListItem item = new GameListItem(this, installedApp, task);
            items.add(item);
            if (installedApp != null) {
                installedApps.put(installedApp, null);
            }
            // A later task with the same gameId and package replaces the earlier one in itemMap,
            // although both stay in items.
            itemMap.put(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName), item);
        }

        List installedGames = gim.getInstalledGames();

        if (installedGames.size() > 0) {
            hasPendingInstalled = true;
        }

        for (Iterator i = installedGames.iterator(); i.hasNext();) {
            InstalledPackage installedApp = (InstalledPackage) i.next();
            // Packages already attached to a task are skipped so that each appears once; the rest
            // become install-only items.
            if (!installedApps.containsKey(installedApp)) {
                GameListItem item = new GameListItem(this, installedApp, null);
                items.add(item);
                itemMap.put(AppEnvironmentUtil.joinIntAndString(installedApp.rank, installedApp.packageInfo.packageName), item);
            }
        }

        DownloadService ds = app.getDownloadService();

        // Deleted tasks that share a key with a live task fold into it: their downloadedBytes
        // and fileLength are added on, so progress reflects both records.
        List deletedTasks = downloadManager.getDownloadPackets();
        for (Iterator itor = deletedTasks.iterator(); itor.hasNext();) {
            DownloadTask task = (DownloadTask) itor.next();
            GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName));
            // Records whose key has no item, or whose item has no task, are ignored. For example,
            // a live task at 300 of 1000 bytes plus a record at 200 of 500 becomes 500 of 1500.
            if (item != null && item.downloadTask != null) {
                item.downloadTask.downloadedBytes += task.downloadedBytes;
                item.downloadTask.fileLength += task.fileLength;
                // Applies only when the live task has state 3 and the record does not. If the
                // service exists and is not downloading this game, the state becomes 2; otherwise,
                // including a null service, the record's state is copied.
                if (item.downloadTask.state == 3 && task.state != 3) {
                    if (ds != null && !ds.isDownloading(task.gameId, task.packageName)) {
                        item.downloadTask.state = 2;
                    } else {
                        if (item.downloadTask.state == 3
                                && task.state != 3) {
                            item.downloadTask.state = task.state;
                        }
                    }
                }

            }
        }

        // Sorted newest first before publishing; handlers later insert at index 0 without
        // re-sorting.
        Collections.sort(items, new ItemTimeComparator(this));

        // Hands the new collections to the UI thread; until that runs, handlers keep working on
        // the previous ones, and those are then replaced.
        ThreadUtil.runOnUiThread(new GamesUiUpdater(this, itemMap, items));
    }

    /**
     * Measures "." with a standalone Paint set to the item text size; it depends on resources
     * being assigned first.
     */
    final void measureDotWidth() {
        Paint temp = new Paint();
        temp.setTextSize(resources.getDimension(R.dimen.main_my_games_item_text_size));
        dotWidth = (int) temp.measureText(".");
    }

    @Override
    public boolean onBackPressed() {
        // The back press result comes from the slide menu's hideWithAnimation.
        return gameListHelper.hideWithAnimation();
    }

    @Override
    public void onDestroy() {
        gameListHelper.hide();
    }

    @Override
    public void onResume() {
        gameListHelper.hide();
    }

    @Override
    public void onMessage(PooledMessage message) {
        // Each case looks up the item by the key joined from gameId and packageName, then updates
        // the model. The cell is changed only when getViewHolder finds it on screen.
        switch (message.type) {
            case DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK: {
                DownloadTask task = (DownloadTask) message.data;

                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName));

                // Reuses an existing item and attaches the task only if the item has none;
                // otherwise it inserts a new task-only item at the top.
                getOrCreateItem(task, item);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case DOWNLOAD_EVENT_PREPARE: {
                DownloadTask task = (DownloadTask) message.data;

                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName));
                // Needs both an item and a task. The bar restarts from the stored bytes, for
                // example 512 of 2048 gives 25, or from 0 when the length is not yet known.
                if (item != null && item.downloadTask != null) {
                    item.downloadTask.state = 0;
                    taskCache.remove(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName));

                    GameViewHolder viewHolder = getViewHolder(item);
                    if (viewHolder != null) {
                        int progress = 0;
                        if (item.downloadTask.fileLength > 0) {
                            // Multiplying before dividing keeps integer precision: 512 * 100 /
                            // 2048 = 25, whereas 512 / 2048 * 100 would be 0.
                            progress = (int) (item.downloadTask.downloadedBytes * 100L / item.downloadTask.fileLength);
                        }
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setProgress(progress);
                        viewHolder.nameView.setText(waitingText);

                        adapter.notifyDataSetChanged();
                    }

                }
                break;
            }
            case DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH: {
                ScheduledItem si = (ScheduledItem) message.data;
                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(si.target.gameId, si.target.packageName));
                // Here si.target identifies the task, si.startTime is the bytes received and
                // si.endTime is the total length.
                if (item != null) {

                    // State 1 is set only here, once the length arrives; prepare and resume set
                    // state 0.
                    item.downloadTask.state = 1;

                    // Once the file length is known, fileLength holds the total size, the divisor
                    // later progress uses.
                    item.downloadTask.fileLength = si.endTime;

                    GameViewHolder viewHolder = getViewHolder(item);
                    if (viewHolder != null) {
                        // No zero check here, unlike the resume handler; an endTime of 0 throws
                        // ArithmeticException.
                        int progress = (int) (si.startTime * 100L / si.endTime);
                        viewHolder.progressBar.setProgress(progress);
                        viewHolder.nameView.setText(downloadingText);
                    }

                }
                break;
            }
            case DOWNLOAD_EVENT_STOP: {
                DownloadTask task = (DownloadTask) message.data;

                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName));
                if (item != null) {
                    // State 2 is the same value the error handler and rebuildItems' fold use; only
                    // the label changes here, and the bar is left as it is.
                    item.downloadTask.state = 2;

                    GameViewHolder viewHolder = getViewHolder(item);
                    if (viewHolder != null) {
                        viewHolder.nameView.setText(stoppedText);
                    }

                }
                break;
            }
            case DOWNLOAD_EVENT_RESUME: {
                ScheduledItem si = (ScheduledItem) message.data;
                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(si.target.gameId, si.target.packageName));
                if (item != null) {
                    item.downloadTask.state = 0;
                    taskCache.remove(AppEnvironmentUtil.joinIntAndString(item.downloadTask.gameId, item.downloadTask.packageName));

                    GameViewHolder viewHolder = getViewHolder(item);
                    if (viewHolder != null) {
                        viewHolder.nameView.setText(waitingText);
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        int progress = 0;
                        // Progress comes from the message's byte counts rather than the stored
                        // task fields, and stays 0 while the length is unknown.
                        if (0 < si.endTime) {
                            progress = (int) (si.startTime * 100L / si.endTime);
                        }
                        viewHolder.progressBar.setProgress(progress);

                        adapter.notifyDataSetChanged();
                    }

                }
                break;
            }
            case DOWNLOAD_EVENT_CANCEL: {
                DownloadTask task = (DownloadTask) message.data;

                String key = AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName);
                GameListItem item = (GameListItem) itemMap.get(key);

                // An item that also has an installed package stays and reverts to its label with
                // no bar; a download-only item is removed from both items and itemMap.
                if (item != null) {
                    item.downloadTask = null;

                    GameViewHolder viewHolder = getViewHolder(item);
                    if (item.installedApp != null) {
                        if (viewHolder != null) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            viewHolder.nameView.setText(item.label);
                        }
                    } else {
                        removeItem(key, item);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case DOWNLOAD_EVENT_PROGRESS_UPDATE: {
                ScheduledItem si = (ScheduledItem) message.data;
                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(si.target.gameId, si.target.packageName));
                if (item != null) {
                    // Exceptions here, such as a null downloadTask or a zero endTime, are
                    // printed and the update is skipped.
                    try {
                        // Stored bytes are updated even when the cell is off screen, so a later
                        // prepare computes progress from them.
                        item.downloadTask.downloadedBytes = si.startTime;
                        // Records si.priority on the item.
                        item.rank = si.priority;

                        GameViewHolder viewHolder = getViewHolder(item);

                        if (viewHolder != null) {
                            int progress = (int) (si.startTime * 100L / si.endTime);
                            viewHolder.progressBar.setProgress(progress);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case DOWNLOAD_EVENT_COMPLETE: {
                DownloadTask task = (DownloadTask) message.data;
                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName));
                if (item != null) {
                    // State 3 is also set by install and by state clear; PACKAGE_UNINSTALLED
                    // checks for it to restore the not-installed label.
                    item.downloadTask.state = 3;
                    taskCache.remove(AppEnvironmentUtil.joinIntAndString(item.downloadTask.gameId, item.downloadTask.packageName));

                    GameViewHolder viewHolder = getViewHolder(item);
                    if (viewHolder != null) {
                        viewHolder.nameView.setText(notInstalledText);
                        viewHolder.progressBar.setVisibility(View.GONE);

                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case DOWNLOAD_EVENT_ERROR: {
                DownloadTask task = (DownloadTask) message.data;
                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName));
                if (item != null) {
                    item.downloadTask.state = 2;
                    GameViewHolder viewHolder = getViewHolder(item);
                    if (viewHolder != null) {
                        viewHolder.nameView.setText(downloadErrorText);
                    }
                }
                break;
            }
            case DOWNLOAD_EVENT_ICON_DOWNLOADED: {
                DownloadTask task = (DownloadTask) message.data;
                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName));
                // Unlike the other task events, this one creates the item when it is missing, so
                // item.downloadTask is non-null for the lines below.
                item = getOrCreateItem(task, item);
                taskCache.remove(AppEnvironmentUtil.joinIntAndString(item.downloadTask.gameId, item.downloadTask.packageName));
                GameViewHolder viewHolder = getViewHolder(item);
                if (viewHolder != null) {
                    // The icon path is copied onto the item's own task object only while the cell
                    // is visible.
                    item.downloadTask.iconPath = task.iconPath;
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case DELETE_DOWNLOAD_RECORD_COMPLETE: {
                // Receives a list of deleted tasks. Download-only items are removed, while items
                // with an installed package just lose their task; one refresh covers the whole
                // batch.
                List dts = (List) message.data;
                for (int i = 0; i < dts.size(); i++) {
                    DownloadTask task = (DownloadTask) dts.get(i);
                    String key = AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName);
                    GameListItem item = (GameListItem) itemMap.get(key);
                    if (item != null) {
                        if (item.installedApp == null) {
                            removeItem(key, item);
                        } else {
                            item.downloadTask = null;
                        }
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case PACKAGE_INSTALLED: {
                Pair pair = (Pair) message.data;
                InstalledPackage installedApp = (InstalledPackage) pair.first;
                // Keyed by rank and package, so it matches only an item whose gameId equals the
                // installed rank.
                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(installedApp.rank, installedApp.packageInfo.packageName));

                if (item != null) {
                    item.installedApp = installedApp;
                    if (item.downloadTask != null) {
                        item.downloadTask.state = 3;
                    }
                    taskCache.remove(AppEnvironmentUtil.joinIntAndString(installedApp.rank, installedApp.packageInfo.packageName));

                    GameViewHolder viewHolder = getViewHolder(item);
                    if (viewHolder != null) {
                        // A rank of -1 takes its display text from PackageManager and leaves
                        // item.label unchanged; any other rank copies installedApp.label into the
                        // item.
                        if (installedApp.rank != -1) {
                            item.label = installedApp.label;
                            viewHolder.nameView.setText(item.label);
                        } else {
                            viewHolder.nameView.setText(packageManager.getApplicationLabel(installedApp.packageInfo.applicationInfo));
                        }
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    // An unknown package becomes a new install-only item at the top, outside the
                    // time order that rebuildItems set.
                    item = new GameListItem(this, installedApp, null);
                    items.add(0, item);
                    itemMap.put(AppEnvironmentUtil.joinIntAndString(installedApp.rank, installedApp.packageInfo.packageName), item);

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case PACKAGE_UNINSTALLED: {
                InstalledPackage installedApp = (InstalledPackage) message.data;

                String key = AppEnvironmentUtil.joinIntAndString(installedApp.rank, installedApp.packageInfo.packageName);
                GameListItem item = (GameListItem) itemMap.get(key);
                if (item != null) {
                    // If a task remains, the item stays, and its label reverts to not-installed
                    // only when the task's state is 3.
                    item.installedApp = null;
                    if (item.downloadTask == null) {
                        items.remove(item);
                        itemMap.remove(key);

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (item.downloadTask.state == 3) {
                        GameViewHolder viewHolder = getViewHolder(item);
                        if (viewHolder != null) {
                            viewHolder.nameView.setText(notInstalledText);
                        }
                    }
                }
                break;
            }
            case PACKAGE_START_SILENT_INSTALL: {
                DownloadTask task = (DownloadTask) message.data;
                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName));
                if (item != null) {
                    // States 5 and 6 are set only by the install and extraction events;
                    // PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE returns them to 3.
                    item.downloadTask.state = 5;
                    GameViewHolder viewHolder = getViewHolder(item);
                    if (viewHolder != null) {
                        viewHolder.nameView.setText(installingText);
                        viewHolder.progressBar.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case PACKAGE_START_EXTRACTING_DATA_PACKAGE: {
                DownloadTask task = (DownloadTask) message.data;

                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName));
                if (item != null) {
                    item.downloadTask.state = 6;
                    taskCache.remove(AppEnvironmentUtil.joinIntAndString(item.downloadTask.gameId, item.downloadTask.packageName));

                    GameViewHolder viewHolder = getViewHolder(item);
                    if (viewHolder != null) {
                        viewHolder.nameView.setText(extractingText);
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case PACKAGE_EXTRACTING_DATA_PACKAGE: {
                Pair pair = (Pair) message.data;

                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(((DownloadTask) pair.first).gameId,
                        ((DownloadTask) pair.first).packageName));
                if (item != null) {
                    // Here pair.first is the task and pair.second the extraction progress, which
                    // is kept on item.progress even when the cell is off screen.
                    item.progress = (Integer) pair.second;

                    GameViewHolder viewHolder = getViewHolder(item);

                    if (viewHolder != null) {
                        viewHolder.nameView.setText(extractingText);
                        viewHolder.progressBar.setProgress((Integer) pair.second);
                    }
                }

                break;
            }
            case PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE: {
                DownloadTask task = (DownloadTask) message.data;
                GameListItem item = (GameListItem) itemMap.get(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName));

                // The task check matters because the item may be install-only.
                if (item != null && item.downloadTask != null) {
                    item.downloadTask.state = 3;
                    taskCache.remove(AppEnvironmentUtil.joinIntAndString(item.downloadTask.gameId, item.downloadTask.packageName));
                    GameViewHolder viewHolder = getViewHolder(item);
                    if (viewHolder != null) {
                        viewHolder.nameView.setText(notInstalledText);
                        viewHolder.progressBar.setVisibility(View.GONE);

                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            //收到新安装该游戏的消息，隐藏该游戏的攻略标识
            case HIDE_STRATEGIES_MARKED_ICON: {
                // Any failure here, such as a missing info entry or a pair of the wrong types, is
                // printed and the event is otherwise ignored.
                try {
                    Pair pair = (Pair) message.data;
                    Integer id = (Integer) pair.first;
                    String packageName = (String) pair.second;

                    // getJSONObject throws when the id has no entry, and the catch below absorbs
                    // it.
                    JSONObject gameInfoJson = gamesInfoJson.getJSONObject(id + "");

                    if (gameInfoJson != null) {
                        String key = AppEnvironmentUtil.joinIntAndString(id.intValue(), packageName);
                        // The same object now sits in both gamesInfoJson and readRecordJson, so
                        // their modifyTime values match. hasNewModifyTime therefore returns false
                        // for this id until UPDATE_GAME_INFO replaces gamesInfoJson.
                        gameInfoJson.put("pk", key);

                        readRecordJson.put(id + "", gameInfoJson);
                        app.setStrategiesClicked(readRecordJson);

                        GameListItem item = (GameListItem) itemMap.get(key);
                        if (item != null) {
                            GameViewHolder viewHolder = getViewHolder(item);
                            if (viewHolder != null) {
                                viewHolder.strategiesIcon.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case UPDATE_GAME_INFO: {
                // The info object is replaced before the null check, so hasKaFlag and
                // hasNewModifyTime see the new data even before the adapter exists.
                gamesInfoJson = (JSONObject) message.data;
                if (gameListHelper != null && adapter != null) {
                    gameListHelper.setFlagJson(gamesInfoJson);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            // Skipped once any rebuild has seen installed games, as recorded in
            // hasPendingInstalled.
            case INSTALLED_GAMES_LOADED: {
                if (!hasPendingInstalled) { // 避免UI被刷新两次
                    rebuildItems();
                }
                break;
            }
            case GAMES_INFO_FOR_INSTALLED_GAMES_LOADED: {
                // Always rebuilds, whatever hasPendingInstalled holds.
                rebuildItems();
                break;
            }
            case UPDATE_UPGRADE_APP_COUNT: {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            default: {
                break;
            }

        }
    }

    /**
     * 判断游戏信息中kaFlag是否大于0
     */
    public boolean hasKaFlag(String key) {
        boolean hasKaFlag = false;
        // A missing entry, a missing kaFlag or a JSON type error all give false; entries are
        // looked up by game id as a string.
        if (gamesInfoJson.has(key)) {
            try {
                JSONObject moudleJson = gamesInfoJson.getJSONObject(key);
                if (moudleJson.has("kaFlag") && moudleJson.getInt("kaFlag") > 0) {
                    hasKaFlag = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hasKaFlag;
    }

    /**
     * 判断游戏是否有新的修改时间
     */
    public boolean hasNewModifyTime(String key) {
        boolean hasNewModifyTime = false;
        if (gamesInfoJson.has(key)) {
            try {
                JSONObject gameInfoJson = gamesInfoJson.getJSONObject(key);
                // With a read record, the result is true only if the info's modifyTime is newer,
                // for example 200 against a recorded 150. A record without modifyTime gives false.
                if (readRecordJson.has(key)) {
                    // The record is read as text and parsed into a new object before its
                    // modifyTime is compared.
                    String jo = readRecordJson.getString(key);
                    JSONObject readJson = new JSONObject(jo);

                    if (readJson.has("modifyTime") && gameInfoJson.getLong("modifyTime") > readJson.getLong("modifyTime")) {
                        hasNewModifyTime = true;
                    }
                } else if (!readRecordJson.has(key) && gameInfoJson.has("modifyTime")
                        && gameInfoJson.getLong("modifyTime") > 0) {
                    hasNewModifyTime = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hasNewModifyTime;
    }

    /**
     * 获取或者新建一个条目
     * 
     * @param task 新建对象使用的任务信息
     * @param item 任务对象
     * @return 已有或新建的条目
     */
    private GameListItem getOrCreateItem(DownloadTask task, GameListItem item) {
        if (item != null) {
            if (item.downloadTask == null) {
                // 如果当前条目不存在任务，则设置该任务
                item.downloadTask = task;
            }
        } else {
            // 如果当前任务没有对应条目，则新建条目
            item = new GameListItem(this, null, task);
            // New items go to the front, so fresh tasks appear first without re-sorting.
            items.add(0, item);
            itemMap.put(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName), item);
        }
        return item;
    }

    /**
     * 获取条目当前可见的视图持有者，不可见时返回null
     * 
     * @param item 游戏信息
     * @return GameViewHolder
     */
    private GameViewHolder getViewHolder(GameListItem item) {
        // indexOf gives -1 for an item that is not in items, which is below any first visible
        // position and so returns null.
        int position = items.indexOf(item);
        int offset = gridView.getFirstVisiblePosition();
        if (position < offset || position > gridView.getLastVisiblePosition()) {
            return null;
        }
        // Child views are counted from the first visible position: item 12 with first visible 10
        // is child 2.
        View itemView = gridView.getChildAt(position - offset);
        return (GameViewHolder) itemView.getTag();
    }

    /**
     * 删除条目
     */
    private void removeItem(String key, GameListItem item) {
        // Both structures must change together, because lookups use itemMap while getViewHolder
        // and the ordering use items.
        itemMap.remove(key);
        items.remove(item);
    }
}
