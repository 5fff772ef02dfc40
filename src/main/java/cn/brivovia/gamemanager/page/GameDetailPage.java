/*
 * Shows one game's detail page in a WebView and drives a single action button (download, pause,
 * resume, install, open or enter game), plus bookmark and share controls. The page's own WebView
 * posts the game's JSON through WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT. loadGameInfo parses it, sets
 * gameId, playType and packageName, and picks the starting label. After that, download and package
 * events from the event bus move the label and the progress. The label text on progressBar is the
 * shared state: onClick reads it to decide what a press does, and getButtonIcon maps it to an
 * icon. Until game info is loaded, gameInfo is null and the matching helpers ignore download
 * events.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.TextProcessBar;
import cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridge;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.download.DownloadHelper;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.FavoriteItem;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.model.ScheduledItem;
import cn.brivovia.gamemanager.interest.InterestGameNotifier;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.NativeUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.net.URI;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailPage extends BrowserPage implements
        View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Package of the game shown. Set only for playType 1, and compared with the package name
     * carried by each download or install event.
     */
    String packageName;
    int gameId;
    /**
     * Read from the game JSON. 1 runs the download states, 0 shows a disabled coming-soon button,
     * and any other value shows enter game. A press does something only for 1 and 2.
     */
    private int playType;
    boolean pendingFlag;
    /**
     * Source tag used in statistics strings. It is read from prefs on the first click that finds
     * it empty.
     */
    private String fromPage;
    private JSONObject gameInfo;
    /**
     * Last known progress: startTime holds bytes done and endTime holds total bytes. loadGameInfo
     * builds a default only while this is null.
     */
    private ScheduledItem downloadProgress;
    private Bitmap buttonIcon;
    private CheckBox bookmarkCheckBox;
    private ImageButton shareButton;
    private Button downloadButton;
    private TextProcessBar progressBar;
    private TextProcessBar secondaryProgressBar;
    private DatabaseManager favoriteManager;
    private Resources resources;
    /**
     * -1 means the page was not opened from an interest-game alert. For most presses, -1 or 3
     * records to statsManager and any other value reports to InterestGameNotifier.
     */
    private int alarmType = -1;

    private Boolean fromNotificationDetail = false;
    private Boolean fromNotificationSpecial = false;
    private int notificationId = 0;

    /**
     * Looks up the views and wires this page as the listener for all three controls. It reads the
     * notification-origin prefs once, so later pref changes do not affect this page instance.
     */
    public GameDetailPage(Context context) {
        super(context, R.layout.main_details_page);

        favoriteManager = app.getDatabaseManager();
        resources = context.getResources();
        // 设置PageWebClient
        browserTab.setWebViewClient(new PageWebViewClient(this));

        bookmarkCheckBox = (CheckBox) findViewById(R.id.cbBookmark);
        bookmarkCheckBox.setOnCheckedChangeListener(this);

        shareButton = (ImageButton) findViewById(R.id.btnShare);
        shareButton.setOnClickListener(this);

        downloadButton = (Button) findViewById(R.id.btnDownload);
        downloadButton.setOnClickListener(this);

        progressBar = (TextProcessBar) findViewById(R.id.pbDownloadProgress);
        secondaryProgressBar = (TextProcessBar) findViewById(R.id.pbDownloadProgress3);

        // The touch listener only lets the progress bar swap its drawable on press; the click
        // itself still reaches onClick.
        downloadButton.setOnTouchListener(this);
        // These four values only steer where onClick sends its statistics. The defaults -1, false,
        // false and 0 select the plain statsManager path.
        alarmType = app.getPrefs().getInt("pref_key_from_notifictions_alarm_type_detail", -1);
        fromNotificationDetail = app.getPrefs().getBoolean("pref_key_from_notifictions_detail", false);
        fromNotificationSpecial = app.getPrefs().getBoolean("pref_key_from_notifictions_special", false);
        notificationId = app.getPrefs().getInt("pref_key_from_notifictions_id", 0);
    }

    @Override
    public void onDataSet(Object data) {
        eventBus.register(MessageType.WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT, this);
        // SHOW_SLIDE_SHOW has no case of its own in onMessage and is handled by super.onMessage.
        eventBus.register(MessageType.WEBVIEW_EVENT_SHOW_SLIDE_SHOW, this);
        // 下载订阅事件
        eventBus.register(MessageType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_PREPARE, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_STOP, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_RESUME, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_CANCEL, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_PROGRESS_UPDATE, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_COMPLETE, this);
        eventBus.register(MessageType.DOWNLOAD_EVENT_ERROR, this);

        eventBus.register(MessageType.PACKAGE_INSTALLED, this);
        eventBus.register(MessageType.PACKAGE_START_SILENT_INSTALL, this);
        eventBus.register(MessageType.PACKAGE_START_EXTRACTING_DATA_PACKAGE, this);
        eventBus.register(MessageType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, this);

        // 传入了参数则加载页面
        if (data != null) {
            String url = (String) data;
            browserTab.safeLoadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering comes first so that no bus message reaches the bars and views released
        // below.
        eventBus.unregisterAll(this);

        // The icon bitmap comes from the shared resource drawable cache, so only the reference is
        // dropped here.
        if (buttonIcon != null && !buttonIcon.isRecycled()) {
            buttonIcon = null;
        }
        progressBar.releaseResources();
        secondaryProgressBar.releaseResources();

        // The WebView is detached from its parent before destroy is called on it.
        if (browserTab.getParent() != null) {
            ((ViewGroup) browserTab.getParent()).removeView(browserTab);
        }
        browserTab.destroy();
        app.clearDownloadPrefs();
    }

    @Override
    public boolean onBackPressed() {
        // Always false: this page does not consume back presses itself.
        return false;
    }

    public boolean isWebViewOf(WebView view) {
        // Identity comparison, so it is true only for this page's own tab.
        return (browserTab == view);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        progressBar.switchDrawableOnTouch(event);
        return false;
    }

    @Override
    public void onClick(View v) {
        // fromPage stays fixed after the first click that finds a non-empty pref value.
        if (fromPage == null || "".equals(fromPage)) {
            fromPage = app.getPrefs().getString("open_game_detail_page_from_which_page", "");
        }
        switch (v.getId()) {
            case R.id.btnDownload: {
                Button button = (Button) v;
                try {
                    if (playType == 1) {
                        String buttonLabel = progressBar.getText();
                        if ("等待下载".equals(buttonLabel)) {// 点击等待下载状态
                            // Pressing while in the waiting state pauses the task. The label and
                            // icon switch to continue at once, without waiting for
                            // DOWNLOAD_EVENT_STOP.
                            app.getDownloadService().stopTask(gameId, packageName, true);

                            progressBar.setProgressText(null, "继续");
                            Integer resId = getButtonIcon(progressBar.getText());
                            if (resId != null) {
                                buttonIcon = ((BitmapDrawable) resources
                                        .getDrawable(resId)).getBitmap();

                            } else {
                                buttonIcon = null;
                            }
                            progressBar.setBitmap(buttonIcon);
                            // alarmType -1 or 3 goes to statistics, e.g.
                            // "btn_pause`<fromPage>`123`"; any other value is reported to the
                            // interest-game notifier.
                            if (-1 == alarmType || 3 == alarmType) {
                                statsManager.addStat("btn_pause`" + fromPage
                                        + "`" + gameId + "`");
                            } else {
                                InterestGameNotifier.getInstance()
                                        .reportPause(alarmType, gameId);
                            }

                        } else if ("继续".equals(buttonLabel)) {// 点击继续状态
                            ReloadListener listener = new ReloadListener(this);
                            // Resume only proceeds when promptDownload reports room for fileSize.
                            // Otherwise the listener passed in handles the retry.
                            boolean ready = app.promptDownload(
                                    gameInfo.getLong("fileSize"), listener);
                            if (ready) {
                                resumeDownload(gameId, packageName);
                            }
                        } else if ("下载".equals(buttonLabel)
                                || "更新".equals(buttonLabel)) {// 点击下载或者更新

                            // The download starts before any statistics are recorded, so the early
                            // returns below only skip recording, never the download.
                            startDownloadTask(gameInfo);

                            if ("下载".equals(buttonLabel)) {
                                // Sources are checked in order: notification special, notification
                                // detail, interest alarm, then the plain page. The first match
                                // records and returns. In this branch any alarmType other than -1,
                                // including 3, reports through the notifier.
                                if (fromNotificationSpecial) {// 从通知进入的专题
                                    statsManager.addStat("btn_down`xqy_zt_xx`" + gameId + "`" + notificationId);
                                    Logger.verbose("btn_down`xqy_zt_xx`" + gameId + "`" + notificationId);
                                    return;
                                }
                                if (fromNotificationDetail) {// 从通知进入的详情
                                    statsManager.addStat("btn_down`xqy_xx`" + gameId + "`" + notificationId);
                                    Logger.verbose("btn_down`xqy_xx`" + gameId + "`" + notificationId);
                                    return;
                                }

                                if (-1 != alarmType) {//兴趣游戏推荐
                                    InterestGameNotifier
                                            .getInstance()
                                            .reportDown(alarmType, gameId);
                                    return;
                                }

                                // When the previous-page pref names SearchPage or
                                // SearchHistoryPage, the source becomes "xqy_ss" and the search
                                // word is appended. Otherwise searchStr stays empty, e.g.
                                // "btn_down`<fromPage>`123`".
                                String fromWhichPage = app
                                        .getPrefs()
                                        .getString(
                                                "pref_key_from_which_page", "");
                                String formPage = fromPage;
                                String searchStr = "";
                                if (SearchPage.class.getName().equals(
                                        fromWhichPage)
                                        || SearchHistoryPage.class.getName()
                                        .equals(fromWhichPage)) {
                                    searchStr = app.getPrefs().getString(
                                            "pref_key_search_word_value", "");
                                    formPage = "xqy_ss";
                                }
                                statsManager.addStat("btn_down`" + formPage
                                        + "`" + gameId + "`" + searchStr);
                                Logger.verbose("btn_down`" + formPage
                                        + "`" + gameId + "`" + notificationId);

                            } else {
                                statsManager.addStat("btn_upgrade`" + fromPage
                                        + "`" + gameId + "`");
                            }

                        } else if ("打开".equals(buttonLabel)) {// 点击打开button
                            // Launches the installed package by name, then records the open the
                            // same way as pause.
                            BrivoViaClientJSBridge.startupApp(app, packageName);
                            if (-1 == alarmType || 3 == alarmType) {
                                statsManager
                                        .addStat("btn_open`" + fromPage + "`"
                                                + gameId + "`");
                            } else {
                                InterestGameNotifier.getInstance().reportOpen(
                                        alarmType, gameId);
                            }
                        } else if ("安装".equals(buttonLabel)) {// 安装
                            // Install proceeds only when the database still holds a task for this
                            // game and package; otherwise the press does nothing.
                            DownloadTask task = favoriteManager
                                    .findDownload(gameId, packageName);
                            if (task != null) {
                                app.getEventDispatcher().post(MessageType.INSTALL_APP, task, 3);
                                if (-1 == alarmType || 3 == alarmType) {
                                    statsManager.addStat("btn_install`"
                                            + fromPage + "`" + gameId + "`");
                                } else {
                                    InterestGameNotifier.getInstance()
                                            .reportInstall(alarmType, gameId);
                                }
                            }
                        }
                    } else if (playType == 2) {
                        // playType 2 switches to the forum page with svrUrl; a missing svrUrl
                        // throws and is caught below. Here only -1 goes to statistics, so
                        // alarmType 3 is reported to the notifier.
                        eventBus.post(MessageType.SWITCH_PAGE, new Pair(
                                PageId.PAGE_ID_FORUM, gameInfo
                                .getString("svrUrl")),
                                3);

                        if (-1 == alarmType) {
                            statsManager.addStat("btn_entergame`" + fromPage
                                    + "`" + gameId + "`");
                        } else {
                            InterestGameNotifier.getInstance().reportEnterGame(
                                    alarmType, gameId);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.btnShare:
                try {
                    // A single ACTION_SEND text intent is built and started directly, with no
                    // chooser.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "分享");

                    String gameName = gameInfo.has("gameName") ? gameInfo.getString("gameName") : "";
                    String downloadUrl = gameInfo.has("downUrl") ? gameInfo.getString("downUrl") : "";
                    List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
                    if (!resInfo.isEmpty()) {
                            // Each resolved activity adds text to the same intent: sms_body when
                            // its package or class name contains "mms", EXTRA_TEXT otherwise. Both
                            // extras can end up set, and each repeat overwrites the same key with
                            // the same text.
                            for (ResolveInfo info : resInfo) {
                            if (info.activityInfo.packageName.toLowerCase().contains("mms")
                                    || info.activityInfo.name.toLowerCase().contains("mms")) {
                                // this is for SMS
                                intent.putExtra("sms_body","我在示例应用发现了一款好玩的游戏-" + gameName + "，一起来玩吧！快来下载哦："
                                        + downloadUrl);

                            } else {
                                // just for other sharing methods
                                intent.putExtra(Intent.EXTRA_TEXT, "我在示例应用发现了一款好玩的游戏-"
                                        + gameName + "，一起来玩吧！快来下载哦："
                                        + downloadUrl);
                            }
                        }
                    }
                    // Without NEW_TASK, startActivity from a context that is not an Activity is
                    // refused.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 在新任务中打开分享界面
                    context.startActivity(intent);
                        // Recorded only if startActivity returned; a failure jumps to the catch
                        // and skips it.
                        statsManager.addStat("btn_share`xqy_xq`"+ gameId + "`");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * The task is resumed only when isDownloaded reports a record. The label still moves to
     * waiting and the continue statistic is still recorded either way.
     */
    void resumeDownload(int gameId, String packageName) {
        try {
            if (favoriteManager.isDownloaded(gameId, packageName)) {
                app.getDownloadService().resumeTask(gameId, packageName, true);
            }
            progressBar.setProgressText(null, "等待下载");
            if (-1 == alarmType || 3 == alarmType) {
                statsManager.addStat("btn_continue`" + fromPage + "`" + gameId
                        + "`");
            } else {
                InterestGameNotifier.getInstance().reportContinue(alarmType,
                        gameId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the whole game JSON under the key "jsonObj" for the download helper. A failure only
     * shows a toast.
     */
    private void startDownloadTask(JSONObject gameInfo) {
        try {
            JSONObject params = new JSONObject();
            params.put("jsonObj", gameInfo);
            DownloadHelper.startDownload(params);
        } catch (JSONException e) {
            app.showShortToast("启动下载任务失败.");
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Requiring isPressed filters out the setChecked calls in loadGameInfo, which also fire
        // this listener. Only a user's tap adds or removes a favorite.
        if (buttonView.isEnabled() && buttonView.isPressed()) {// 点击操作
            String originalUrl = browserTab.getOriginalUrl();
            if (isChecked) {
                // Adding runs in the background as a LoadPageTask given the page's original URL;
                // removal below runs inline on the calling thread.
                ThreadUtil.runInBackground(new LoadPageTask(this, originalUrl));
            } else {
                removeFromFavorites();

            }
        }

    }

    /**
     * Removes by gameId alone, shows a toast and posts FAVORITE_REMOVE carrying the id.
     */
    private void removeFromFavorites() {
        favoriteManager.removeFavorite(gameId);
        app.showShortToast("取消成功!");
        eventBus.post(MessageType.FAVORITE_REMOVE, gameId, 3);
    }

    /**
     * Builds a FavoriteItem from gameInfo. gameName is required, while the other fields fall back
     * to null or 0. A missing gameName throws, so nothing is saved or posted, but the collect
     * statistic at the end is still added. The success toast uses showShortToastOnUi rather than
     * showShortToast.
     */
    void addFavorite(String savePath) {
        try {

            String gameName = gameInfo.getString("gameName");
            String versionName = gameInfo.has("versionName") ? gameInfo
                    .getString("versionName") : null;
            int versionCode = gameInfo.has("versionCode") ? gameInfo
                    .getInt("versionCode") : 0;
            String downloadUrl = gameInfo.has("downUrl") ? gameInfo
                    .getString("downUrl") : null;
            String alias = gameInfo.has("logoImagePath") ? gameInfo
                    .getString("logoImagePath") : null;
            long fileSize = 0;
            if (gameInfo.has("fileSize")) {
                fileSize = gameInfo.getLong("fileSize");
            }
            int gameType = 0;
            if (gameInfo.has("gameType")) {
                gameType = gameInfo.getInt("gameType");
            }

            String category = null;
            if (gameInfo.has("category")) {
                category = gameInfo.getString("category");
            }

            String iconCachePath = "";// 本地图标路径

            String webImagePath = AppEnvironmentUtil.getWebImagesDir(context)
                    .getAbsolutePath();// web 图片路径
            String realPath = alias != null ? URI.create(alias).getPath() : "";

            int lastIndex = realPath.lastIndexOf('/');
            if (lastIndex >= 0) {
                String orignalImageName = realPath.substring(lastIndex);// 含'/'的名称

                String originalImageLocalPath = webImagePath + orignalImageName;

                // A copy of the web image cache file goes into the favorites image dir, so the
                // favorite keeps an icon path of its own.
                if (NativeUtil.fileExists(originalImageLocalPath)) { // 本地已有同名图片则直接拷贝
                    iconCachePath = AppEnvironmentUtil.getFavImagesDir(context)
                            + orignalImageName;
                    FileUtil.copyFile(originalImageLocalPath, iconCachePath);
                } else {

                    // 换一种文件名再查找本地图片
                    String aoriImageName;
                    // Alternative name: without '-', every '.' becomes "_." ("/icon.png" becomes
                    // "/icon_.png"). With '-', every '_' is removed ("/a-b_.png" becomes
                    // "/a-b.png"). If neither file exists, iconCachePath stays "".
                    if (orignalImageName.indexOf('-') == -1) {
                        aoriImageName = orignalImageName.replace(".", "_.");
                    } else {
                        aoriImageName = orignalImageName.replace("_", "");
                    }
                    String aoriImageLocalPath = webImagePath + aoriImageName;

                    if (NativeUtil.fileExists(aoriImageLocalPath)) {
                        iconCachePath = AppEnvironmentUtil
                                .getFavImagesDir(context)
                                + aoriImageName;
                        FileUtil.copyFile(aoriImageLocalPath, iconCachePath);
                    }
                }
            }

            // savePath comes from the caller; every other value comes from gameInfo or the icon
            // lookup above.
            FavoriteItem favoriteItem = new FavoriteItem(gameId, gameName,
                    versionName, versionCode, savePath, downloadUrl, alias,
                    iconCachePath, fileSize, gameType, category);
            favoriteManager.addFavorite(favoriteItem);
            app.showShortToastOnUi("收藏成功!");
            eventBus.post(MessageType.FAVORITE_ADD, favoriteItem, 3);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Outside the try, so it runs whether or not parsing succeeded.
        statsManager.addStat("btn_collect`xqy_xq`" + gameId + "`");
    }

    @Override
    public void onMessage(PooledMessage m) {
        switch (m.type) {
            case WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT: {
                // Only game info posted by this page's own WebView is accepted; other pages' tabs
                // post the same message type.
                if (m.extra == browserTab) {
                    loadGameInfo(m);
                }
                break;
            }
            case DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK: {
                if (isCurrentDownload(m)) {

                    DownloadTask task = (DownloadTask) m.data;
                    // Only a task of type 0, the game's own package, resets the button to
                    // waiting with no progress.
                    if (task.type == 0) {

                        try {
                            // Sets the waiting label with 0/0 progress, so no percentage is shown.
                            if (gameInfo != null && gameId == task.gameId) {
                                Integer resId = getButtonIcon("等待下载");
                                if (resId != null) {
                                    buttonIcon = ((BitmapDrawable) resources.getDrawable(resId)).getBitmap();
                                } else {
                                    buttonIcon = null;
                                }
                                updateButton("等待下载", 0, 0, buttonIcon);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }

            case DOWNLOAD_EVENT_COMPLETE: {
                if (isCurrentDownload(m)) {
                    // A finished download shows a full bar with the install label.
                    progressBar.setProgressText(100, "安装");
                    Integer resId = getButtonIcon(progressBar.getText());
                    if (resId != null) {
                        buttonIcon = ((BitmapDrawable) resources
                                .getDrawable(resId)).getBitmap();
                    } else {
                        buttonIcon = null;
                    }
                    progressBar.setBitmap(buttonIcon);
                }
                break;
            }
            case DOWNLOAD_EVENT_ERROR: {
                if (isCurrentDownload(m)) {
                    // An error drops the button back to continue so that the user can retry.
                    progressBar.setProgressText(null, "继续");
                    Integer resId = getButtonIcon(progressBar.getText());
                    if (resId != null) {
                        buttonIcon = ((BitmapDrawable) resources
                                .getDrawable(resId)).getBitmap();
                    } else {
                        buttonIcon = null;
                    }
                    progressBar.setBitmap(buttonIcon);
                }
                break;
            }
            case PACKAGE_INSTALLED: {
                // The data here is a Pair holding an InstalledPackage, not a DownloadTask, so
                // isCurrentDownload cannot be used. The match is on rank equal to gameId and on
                // package name.
                if (gameInfo != null) {
                    Pair event = (Pair) m.data;
                    InstalledPackage ii = (InstalledPackage) event.first;

                    if (playType == 1 && ii.rank == gameId
                            && ii.packageInfo.packageName.equals(packageName)) {
                        progressBar.setProgressText(100, "打开");
                        Integer resId = getButtonIcon(progressBar.getText());
                        if (resId != null) {
                            buttonIcon = ((BitmapDrawable) resources
                                    .getDrawable(resId)).getBitmap();
                        } else {
                            buttonIcon = null;
                        }
                        progressBar.setBitmap(buttonIcon);
                        // Re-enables the button that the silent-install case below disables.
                        downloadButton.setEnabled(true);
                    }
                }

                break;
            }
            case PACKAGE_START_SILENT_INSTALL:
            case PACKAGE_START_EXTRACTING_DATA_PACKAGE: {
                if (isCurrentDownload(m)) {
                    progressBar.setProgressText(100, "安装中...");
                    Integer resId = getButtonIcon(progressBar.getText());
                    if (resId != null) {
                        buttonIcon = ((BitmapDrawable) resources.getDrawable(resId)).getBitmap();
                    } else {
                        buttonIcon = null;
                    }
                    progressBar.setBitmap(buttonIcon);
                    // Disabled so that no press acts while installing or extracting; the
                    // install-finished case and the clear-state case re-enable it.
                    downloadButton.setEnabled(false);
                }
                break;
            }
            case PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE: {
                if (isCurrentDownload(m)) {
                    // Install was cleared without finishing, so the button returns to install and
                    // is clickable again.
                    progressBar.setProgressText(100, "安装");
                    Integer resId = getButtonIcon(progressBar.getText());
                    if (resId != null) {
                        buttonIcon = ((BitmapDrawable) resources.getDrawable(resId)).getBitmap();
                    } else {
                        buttonIcon = null;
                    }
                    progressBar.setBitmap(buttonIcon);
                    downloadButton.setEnabled(true);
                }
                break;
            }

            case DOWNLOAD_EVENT_PREPARE: {
                // Only casts the data; the button is not changed while a task prepares.
                DownloadTask task = (DownloadTask) m.data;
                break;
            }
            case DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH: {
                ScheduledItem item = (ScheduledItem) m.data;
                // The data is a ScheduledItem wrapping the task in target. Its startTime and
                // endTime are passed as current and total bytes, with a null label.
                if (isCurrentTask(item.target)) {
                    Integer resId = getButtonIcon("等待下载");
                    if (resId != null) {
                        buttonIcon = ((BitmapDrawable) resources.getDrawable(resId)).getBitmap();
                    } else {
                        buttonIcon = null;
                    }
                    updateButton(null, item.startTime, item.endTime, buttonIcon);
                }
                break;
            }
            case DOWNLOAD_EVENT_STOP: {
                DownloadTask task = (DownloadTask) m.data;
                // A stopped task shows continue with no percentage.
                if (isCurrentTask(task)) {
                    Integer resId = getButtonIcon("继续");
                    if (resId != null) {
                        buttonIcon = ((BitmapDrawable) resources.getDrawable(resId)).getBitmap();
                    } else {
                        buttonIcon = null;
                    }
                    updateButton("继续", 0, 0, buttonIcon);
                }
                break;
            }
            case DOWNLOAD_EVENT_RESUME: {
                // 下载继续
                ScheduledItem item = (ScheduledItem) m.data;
                // A resumed task shows waiting until progress updates arrive.
                if (isCurrentTask(item.target)) {
                    Integer resId = getButtonIcon("等待下载");
                    if (resId != null) {
                        buttonIcon = ((BitmapDrawable) resources.getDrawable(resId)).getBitmap();
                    } else {
                        buttonIcon = null;
                    }
                    updateButton("等待下载", 0, 0, buttonIcon);
                }
                break;
            }
            case DOWNLOAD_EVENT_CANCEL: {
                // 下载取消

                DownloadTask task = (DownloadTask) m.data;
                // The total of 0 means no percentage is computed. updateButton's download branch
                // then fills the bar to 100 with the download label.
                if (isCurrentTask(task)) {
                    Integer resId = getButtonIcon("继续");
                    if (resId != null) {
                        buttonIcon = ((BitmapDrawable) resources.getDrawable(resId)).getBitmap();
                    } else {
                        buttonIcon = null;
                    }
                    updateButton("下载", 100, 0, buttonIcon);
                }
                break;
            }
            case DOWNLOAD_EVENT_PROGRESS_UPDATE: {
                ScheduledItem item = (ScheduledItem) m.data;
                if (isCurrentTask(item.target)) {
                    // Kept so that a later loadGameInfo reuses the latest progress instead of
                    // building a default.
                    downloadProgress = item;

                    Integer resId = getButtonIcon("等待下载");
                    if (resId != null) {
                        buttonIcon = ((BitmapDrawable) resources
                                .getDrawable(resId)).getBitmap();
                    } else {
                        buttonIcon = null;
                    }
                    updateButton(null, item.startTime, item.endTime,
                            buttonIcon);
                }
                break;
            }
            default:
                // Messages without a case here, such as the slide-show event, go to the base page.
                super.onMessage(m);
                break;
        }
    }

    /**
     * True only for a loaded playType 1 game whose id and package match the task. It casts m.data
     * to DownloadTask, so null data throws at the package comparison.
     */
    private boolean isCurrentDownload(PooledMessage m) {
        if (gameInfo != null && playType == 1) {
            DownloadTask task = (DownloadTask) m.data;
            if (task.gameId == gameId && task.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe for the task and does not check playType, unlike isCurrentDownload.
     */
    private boolean isCurrentTask(DownloadTask task) {
        return task != null && gameInfo != null && task.gameId == gameId
                && task.packageName.equals(packageName);
    }

    /**
     * gameId and playType are required. A missing one throws after gameInfo has already been
     * replaced, and the exception is printed while the button keeps its previous label.
     */
    private void loadGameInfo(PooledMessage m) {
        try {
            String data = (String) m.data;
            gameInfo = new JSONObject(data);
            gameId = gameInfo.getInt("gameId");
            playType = gameInfo.getInt("playType");
            String buttonLabel = "";
            boolean gray = false;
            if (playType == 1) {
                downloadButton.setEnabled(true);
                bookmarkCheckBox.setEnabled(true);
                shareButton.setEnabled(true);
                // packageName and versionCode are read only for playType 1; the other types never
                // use a package.
                packageName = gameInfo.getString("packageName");
                int versionCode = gameInfo.getInt("versionCode");
                if (favoriteManager.isFavorite(gameId)) {
                    bookmarkCheckBox.setChecked(true);
                } else {
                    bookmarkCheckBox.setChecked(false);
                }
                // The bridge returns a state code string; the branches below map each code to a
                // label, with unknown codes falling through to install.
                String state = BrivoViaClientJSBridge.getPackageStateImpl(
                        app, gameId, packageName, versionCode);

                if ("3".equals(state)) {// 等待下载
                    // Only the waiting and resumable states read stored progress from the
                    // database.
                    updateProgress(gameId, packageName);
                    buttonLabel = "等待下载";
                } else if ("4".equals(state)) {// 可继续下载
                    updateProgress(gameId, packageName);
                    buttonLabel = "继续";
                } else if ("0".equals(state)) {// 可下载
                    buttonLabel = "下载";
                } else if ("2".equals(state)) {// 有新版本可更新
                    buttonLabel = "更新";
                } else if ("1".equals(state)) {// 已安装
                    buttonLabel = "打开";
                    // Open, install and enter game count as gray. They start with a full bar when
                    // no progress is known.
                    gray = true;
                } else if ("7".equals(state)) {// 正在安装
                    buttonLabel = "安装中...";
                    downloadButton.setEnabled(false);

                } else {// 其它状态一律显示为安装
                    buttonLabel = "安装";
                    gray = true;
                }

                if (favoriteManager.isFavorite(gameId)) {
                    bookmarkCheckBox.setChecked(true);
                } else {
                    bookmarkCheckBox.setChecked(false);
                }

            } else if (playType == 0) {// 即将开放
                downloadButton.setEnabled(false);
                bookmarkCheckBox.setEnabled(true);
                shareButton.setEnabled(true);
                if (favoriteManager.isFavorite(gameId)) {
                    bookmarkCheckBox.setChecked(true);
                } else {
                    bookmarkCheckBox.setChecked(false);
                }
                buttonLabel = "即将开放";

            } else {
                downloadButton.setEnabled(true);
                buttonLabel = "进入游戏";
                gray = true;
            }

            // Gray gives 100/100, which shows 100%; the other states give 0/0, which shows no
            // percentage. An existing downloadProgress wins over both.
            if (downloadProgress == null) {
                if (gray) {
                    downloadProgress = new ScheduledItem(null, 100,
                            100, 0);
                } else {
                    downloadProgress = new ScheduledItem(null, 0, 0, 0);
                }
            }
            // A label with no icon, such as enter game, leaves buttonIcon null.
            Integer resId = getButtonIcon(buttonLabel);
            if (resId != null) {
                buttonIcon = ((BitmapDrawable) resources.getDrawable(resId))
                        .getBitmap();
            } else {
                buttonIcon = null;
            }
            updateButton(buttonLabel, downloadProgress.startTime,
                    downloadProgress.endTime, buttonIcon);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Combines the main download with its data-packet download, e.g. 30 of 100 MB plus 10 of 50 MB
     * gives 40 of 150, shown as 26%. The sums are written into downloadTask's own fields. If
     * either length is 0 the progress is 0/0. With no main task, downloadProgress is left
     * unchanged.
     */
    private void updateProgress(int gameId, String packageName) {
        DownloadTask downloadTask = favoriteManager.findDownload(gameId,
                packageName);
        DownloadTask exactTask = favoriteManager.findPacketDownload(gameId,
                packageName);

        if (downloadTask != null) {
            if (exactTask != null) {
                // 两个任务的总大小都大于0时进度相加，否则为0
                if (downloadTask.fileLength > 0 && exactTask.fileLength > 0) {
                    downloadTask.downloadedBytes += exactTask.downloadedBytes;
                    downloadTask.fileLength += exactTask.fileLength;
                    downloadProgress = new ScheduledItem(null,
                            downloadTask.downloadedBytes, downloadTask.fileLength, 0);
                } else {
                    downloadProgress = new ScheduledItem(null, 0, 0, 0);
                }

            } else {
                downloadProgress = new ScheduledItem(null,
                        downloadTask.downloadedBytes, downloadTask.fileLength, 0);
            }

        }

    }

    /**
     * Chooses which of the two bars is visible, then draws the label and percentage on the primary
     * bar. The button's own text is cleared because the bar draws the label.
     */
    private void updateButton(String buttonLabel, long current, long total,
            Bitmap buttonBackground) {

        if ("下载".equals(buttonLabel)) {
            progressBar.setProgressText(null, "下载");
            progressBar.setProgress(100);
            progressBar.setVisibility(View.VISIBLE);
            secondaryProgressBar.setVisibility(View.GONE);
        } else if ("即将开放".equals(buttonLabel)) {
            secondaryProgressBar.setProgressText(null, "即将开放");
            // The coming-soon bar borrows the download icon; getButtonIcon("下载") never returns
            // null, so unboxing is safe here.
            buttonIcon = ((BitmapDrawable) resources.getDrawable(getButtonIcon("下载"))).getBitmap();
            secondaryProgressBar.setBitmap(buttonIcon);
            secondaryProgressBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            secondaryProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        downloadButton.setText("");
        progressBar.setBitmap(buttonBackground);

        if (total != 0) {
            // Computed in long before the cast, e.g. 2,500,000 of 10,000,000 bytes gives 25.
            // Integer division truncates, so 2 of 3 gives 66.
            int progress = (int) ((current * 100) / total);
            progressBar.setProgressText(progress, buttonLabel);

        } else {
            progressBar.setProgressText(null, buttonLabel);
        }
    }

    /**
     * Returns null for enter game, coming soon, installing and any unknown label, and callers then
     * clear the icon. Download and update share one icon.
     */
    private Integer getButtonIcon(String buttonLabel) {
        Integer resId = null;
        if ("下载".equals(buttonLabel)) {
            resId = R.drawable.game_detail_btn_icon_download;
        } else if ("继续".equals(buttonLabel)) {
            resId = R.drawable.game_detail_btn_icon_start;
        } else if ("等待下载".equals(buttonLabel)) {
            resId = R.drawable.game_detail_btn_icon_pause;
        } else if ("打开".equals(buttonLabel)) {
            resId = R.drawable.game_detail_btn_icon_open;
        } else if ("安装".equals(buttonLabel)) {
            resId = R.drawable.game_detail_btn_icon_install;
        } else if ("更新".equals(buttonLabel)) {
            resId = R.drawable.game_detail_btn_icon_download;
        } else if ("进入游戏".equals(buttonLabel)) {
        } else if ("即将开放".equals(buttonLabel)) {
        } else if ("安装中...".equals(buttonLabel)) {

        }
        return resId;
    }

}
