/*
 * Game detail page that hosts a web view and drives one download button from game data the loaded
 * page sends. The web page posts a JSON game description, and parseGameInfo stores gameId,
 * playType and packageName and sets the button's first label. The label text on progressBar is the
 * shared state: onClick reads it to pick an action (pause, resume, download, upgrade, open,
 * install, or enter game), and onMessage rewrites it as download and package events for this game
 * arrive. Events flow only between onDataSet, which registers the page on the event bus, and
 * onDestroy, which unregisters it.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.TextProcessBar;
import cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridge;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.download.DownloadHelper;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.model.ScheduledItem;
import cn.brivovia.gamemanager.interest.InterestGameNotifier;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.page.auxiliary.UrlRouteWebViewClient;
import cn.brivovia.gamemanager.util.PathUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * browserTab, eventBus, app and statsManager are not declared here and come from the BrowserPage
 * side. The page handles clicks on the back button, search button, title and download button, and
 * touches on the download button.
 */
public class SpecialDownloadPage extends BrowserPage implements View.OnClickListener, View.OnTouchListener {
    /**
     * These labels double as states: onClick compares the progress bar's text against them, so
     * changing a string changes what a click does, not just what is shown.
     */
    private static final String STATE_DOWNLOAD = "下载游戏";
    private static final String STATE_RESUME = "继续";
    private static final String STATE_PAUSED = "暂停";
    private static final String STATE_OPEN = "打开游戏";
    private static final String STATE_INSTALL = "安装游戏";
    private static final String STATE_UPGRADE = "更新";
    private static final String STATE_COMING_SOON = "即将开放";
    private static final String STATE_INSTALLING = "安装中...";
    private static final String STATE_START_GAME = "进入游戏";
    /**
     * Lookup store for download records (findDownload, findPacketDownload, isDownloaded), not the
     * download service itself, which is reached through app.getDownloadService().
     */
    private DatabaseManager downloadManager;
    private TextView titleView;
    private Button downloadButton;
    private TextProcessBar progressBar;
    private TextProcessBar secondaryProgressBar;
    private Resources resources;
    /**
     * Progress pair handed to updateButton, with startTime as the numerator and endTime as the
     * denominator of the percentage. parseGameInfo creates it only while it is null, and
     * mergeDownloadProgress may replace it.
     */
    private ScheduledItem progress;
    /**
     * Last icon given to a progress bar; reassigned on every label change.
     */
    private Bitmap iconBitmap;
    /**
     * 1 means a real download, 0 means coming soon, and any other value shows the enter-game
     * label. It stays 0 until game data arrives, so a download-button click before then matches
     * neither onClick branch and does nothing.
     */
    private int playType;
    private JSONObject gameInfo;
    /**
     * Package-private so DownloadResumeListener can read them. Both are set in parseGameInfo, and
     * packageName only when playType is 1.
     */
    int gameId;
    String packageName;
    /**
     * Second backtick-separated field of every button stat. It is read lazily from prefs on the
     * first click.
     */
    private String fromPage;

    private String pageUrl;
    /**
     * Notification context, read once from prefs in the constructor. fromNotificationDetail and
     * notificationId only change the first-download stat.
     */
    private Boolean fromNotificationDetail = false;
    private Boolean fromNotificationSpecial = false;
    private int notificationId = 0;
    /**
     *
     * 留存数据标记 游戏信息界面按钮跳转页面打点功能标记
     */
    private int alarmType = -1;

    /**
     * Sets up views and listeners only. Event registration and URL loading wait for onDataSet.
     */
    public SpecialDownloadPage(Context context) {
        super(context, R.layout.main_special_download_page);

        downloadManager = app.getDatabaseManager();

        resources = context.getResources();

        browserTab.setWebViewClient(new UrlRouteWebViewClient());

        findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
        findViewById(R.id.btnSearch).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tvHeaderBarTitle);
        titleView.setOnClickListener(this);
        downloadButton = (Button) findViewById(R.id.btnSpecialDownload);
        downloadButton.setOnClickListener(this);
        progressBar = (TextProcessBar) findViewById(R.id.pbDownloadProgress);
        secondaryProgressBar = (TextProcessBar) findViewById(R.id.pbDownloadProgress3);
        // The download button gets both a click and a touch listener. The touch listener only lets
        // the progress bar swap its drawable.
        downloadButton.setOnTouchListener(this);

        // Read here at construction. onDestroy calls app.clearDownloadPrefs during teardown.
        fromNotificationDetail = app.getPrefs().getBoolean("pref_key_from_notifictions_detail", false);
        fromNotificationSpecial = app.getPrefs().getBoolean("pref_key_from_notifictions_special", false);
        notificationId = app.getPrefs().getInt("pref_key_from_notifictions_id", 0);
        alarmType = app.getPrefs().getInt("pref_key_from_notifictions_alarm_type_detail", -1);
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onDataSet(Object arg) {
        // Registration happens here rather than in the constructor, so no messages arrive before
        // data is set. onDestroy unregisters every type registered here.
        eventBus.register(MessageType.WEBVIEW_EVENT_SET_TITLE, this);
        // Web-view events are accepted only from this page's own browserTab. Download and package
        // events are filtered per game in onMessage.
        eventBus.register(MessageType.WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT, this);
        eventBus.register(MessageType.WEBVIEW_EVENT_SHOW_SLIDE_SHOW, this);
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

        // arg is the page URL. A null arg loads nothing and leaves pageUrl null, so every stat
        // falls through to the alarmType or default branches.
        if (arg != null) {
            pageUrl = (String)arg;
            browserTab.safeLoadUrl((String) arg);
        }
    }

    @Override
    public void onDestroy() {
        // Must list exactly the message types registered in onDataSet. A type added there but not
        // removed here keeps delivering to a destroyed page.
        eventBus.unregister(MessageType.WEBVIEW_EVENT_SET_TITLE, this);
        eventBus.unregister(MessageType.WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT, this);
        eventBus.unregister(MessageType.WEBVIEW_EVENT_SHOW_SLIDE_SHOW, this);
        eventBus.unregister(MessageType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
        eventBus.unregister(MessageType.DOWNLOAD_EVENT_PREPARE, this);
        eventBus.unregister(MessageType.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH, this);
        eventBus.unregister(MessageType.DOWNLOAD_EVENT_STOP, this);
        eventBus.unregister(MessageType.DOWNLOAD_EVENT_RESUME, this);
        eventBus.unregister(MessageType.DOWNLOAD_EVENT_CANCEL, this);
        eventBus.unregister(MessageType.DOWNLOAD_EVENT_PROGRESS_UPDATE, this);
        eventBus.unregister(MessageType.DOWNLOAD_EVENT_COMPLETE, this);
        eventBus.unregister(MessageType.DOWNLOAD_EVENT_ERROR, this);
        eventBus.unregister(MessageType.PACKAGE_INSTALLED, this);
        eventBus.unregister(MessageType.PACKAGE_START_SILENT_INSTALL, this);
        eventBus.unregister(MessageType.PACKAGE_START_EXTRACTING_DATA_PACKAGE, this);
        eventBus.unregister(MessageType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, this);

        // The bitmap belongs to the shared resource cache, so it is not recycled here. It is
        // nulled so the page cannot hand it to a view again.
        if (iconBitmap != null && !iconBitmap.isRecycled()) {
            iconBitmap = null;
        }
        // Both bars release their resources here, after the bitmap reference is dropped.
        progressBar.releaseResources();
        secondaryProgressBar.releaseResources();
        app.clearDownloadPrefs();
    }

    /**
     * Returns false, so the back press is reported as not consumed.
     */
    @Override
    public boolean onBackPressed() {
        //no special processing
        return false;
    }

    @Override
    public void onClick(View v) {
        // Resolved once per page. If the pref is missing, fromPage stays empty and the pref is
        // read again on each later click.
        if (null == fromPage || "".equals(fromPage)) {
            fromPage = app.getPrefs().getString("open_game_detail_page_from_which_page", "");
        }
        switch (v.getId()) {
            case R.id.btnHeaderBarBack:
                eventBus.post(MessageType.POP_PAGE, null, 3);
                break;
            case R.id.tvHeaderBarTitle:
                onTitleClick();
                break;
            case R.id.btnSearch:
                PathUtil.openSearch();
                statsManager.addStat("btn_newsearch`lby``");
                break;
            // The whole download-button branch runs inside one catch. A missing JSON key, such as
            // fileSize or svrUrl, is printed and ends that click without any other effect.
            case R.id.btnSpecialDownload: // 危险操作，需异常处理
                try {
                    // For real downloads, the action depends on the label currently shown.
                    // STATE_PAUSED on the label means a download is running, so this click stops
                    // it.
                    if (playType == 1) {
                        String text = progressBar.getText();
                        if (STATE_PAUSED.equals(text)) {
                            app.getDownloadService().stopTask(gameId, packageName, true);
                            // The label and icon switch to resume at once, without waiting for the
                            // DOWNLOAD_EVENT_STOP message, which sets the same label again with a
                            // percentage.
                            progressBar.setProgressText(null, STATE_RESUME);
                            Integer resid = iconForState(progressBar.getText());
                            iconBitmap = resid != null ? ((BitmapDrawable) resources.getDrawable(resid)).getBitmap() : null;
                            progressBar.setBitmap(iconBitmap);
                            // Every action uses the same three-way stat choice: a URL containing
                            // pagetype=03 logs a statsManager stat, otherwise a set alarmType
                            // reports to InterestGameNotifier, and otherwise the same statsManager
                            // stat is logged.
                            if (null != pageUrl && pageUrl.contains("pagetype=03")) {
                                statsManager.addStat("btn_pause`" + fromPage + "`" + gameId + "`");
                            } else if (-1 != alarmType) {
                                InterestGameNotifier.getInstance().reportPause(alarmType, gameId);
                            } else {
                                statsManager.addStat("btn_pause`" + fromPage + "`" + gameId + "`");
                            }
                            break;
                        }

                        if (STATE_RESUME.equals(text)) {
                            // promptDownload either returns true so the download resumes here, or
                            // it gets the listener so resuming can happen later through onConfirm.
                            DownloadResumeListener downloadResumeListener = new DownloadResumeListener(this);
                            // 空间足够时才继续下载
                            if (app.promptDownload(gameInfo.getLong("fileSize"), downloadResumeListener)) {
                                resumeDownload(gameId, packageName);
                            }
                            break;
                        }

                        // Both labels start a new task from the full gameInfo object. The label is
                        // not changed here; the DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK handler changes
                        // it later.
                        if (STATE_DOWNLOAD.equals(text) || STATE_UPGRADE.equals(text)) {
                            startDownloadTask(gameInfo);

                            if (STATE_DOWNLOAD.equals(text)) {
                                if (null != pageUrl && pageUrl.contains("pagetype=03")) {
                                    statsManager.addStat("btn_down`" + fromPage + "`" + gameId + "`");
                                } else if (fromNotificationDetail) {
                                    // When coming from a notification detail, the notification id
                                    // is added as a fourth field, and this one case is also
                                    // logged.
                                    statsManager.addStat("btn_down`" + fromPage + "`" + gameId + "`" + notificationId);
                                    Logger.verbose("btn_down`" + fromPage + "`" + gameId + "`" + notificationId);
                                } else if (-1 != alarmType) {
                                    InterestGameNotifier.getInstance().reportDown(alarmType, gameId);
                                } else {
                                    Logger.verbose("btn_down`" + fromPage + "`" + gameId + "`");
                                    statsManager.addStat("btn_down`" + fromPage + "`" + gameId + "`");
                                }
                            } else {
                                statsManager.addStat("btn_upgrade`" + fromPage + "`" + gameId + "`");
                            }

                            break;
                        }

                        if (STATE_OPEN.equals(text)) {
                            // STATE_OPEN launches the installed package through the bridge, using
                            // the package name parsed from gameInfo.
                            BrivoViaClientJSBridge.startupApp(app, packageName);
                            if (null != pageUrl && pageUrl.contains("pagetype=03")) {
                                statsManager.addStat("btn_open`" + fromPage + "`" + gameId + "`");
                            } else if (-1 != alarmType) {
                                InterestGameNotifier.getInstance().reportOpen(alarmType, gameId);
                            } else {
                                statsManager.addStat("btn_open`" + fromPage + "`" + gameId + "`");
                            }

                            break;
                        }

                        if (STATE_INSTALL.equals(text)) {
                            // Install needs the stored download record for this game. Without one,
                            // nothing is posted and no stat is recorded.
                            DownloadTask detachableTask = downloadManager.findDownload(gameId, packageName);
                            if (null != detachableTask) {
                                app.getEventDispatcher().post(MessageType.INSTALL_APP, detachableTask, 3);

                                if (null != pageUrl && pageUrl.contains("pagetype=03")) {
                                    statsManager.addStat("btn_install`" + fromPage + "`" + gameId + "`");
                                } else if (-1 != alarmType) {
                                    InterestGameNotifier.getInstance().reportInstall(alarmType, gameId);
                                } else {
                                    statsManager.addStat("btn_install`" + fromPage + "`" + gameId + "`");
                                }

                            }
                            break;
                        }
                    } else if (playType == 2) // 进入游戏页面
                    {
                        // playType 2 switches to the forum page with the game's svrUrl instead of
                        // downloading. Other non-1 values fall through and the click does nothing.
                        eventBus.post(MessageType.SWITCH_PAGE, new Pair(PageId.PAGE_ID_FORUM, gameInfo.getString("svrUrl")), 3);
                        if (null != pageUrl && pageUrl.contains("pagetype=03")) {
                            statsManager.addStat("btn_entergame`" + fromPage + "`" + gameId + "`");
                        } else if (-1 != alarmType) {
                            InterestGameNotifier.getInstance().reportEnterGame(alarmType, gameId);
                        } else {
                            statsManager.addStat("btn_entergame`" + fromPage + "`" + gameId + "`");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false, so the touch is not consumed and onClick still fires for the same
        // gesture.
        progressBar.switchDrawableOnTouch(event);
        return false;
    }

    @Override
    public void onMessage(PooledMessage msg) {
        switch (msg.type) {
            case WEBVIEW_EVENT_SET_TITLE:
                // Title and game-data events are accepted only from this page's own browserTab, so
                // other tabs cannot overwrite them.
                if (msg.extra == browserTab) {
                    titleView.setText((String) msg.data);
                }
                break;
            case WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT:
                if (msg.extra == browserTab) {
                    parseGameInfo(msg);
                }
                break;
            case DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK: {
                if (isEventForThisGame(msg)) {
                    DownloadTask detachableTask = (DownloadTask) msg.data;
                    // A new task of type 0 shows the running (pause) label. Other types leave
                    // the label as it is.
                    if (detachableTask.type == 0) {
                        try {
                            // gameInfo may still be null if a task event arrives before the web
                            // page sent its data; this check keeps that case from reaching the
                            // label.
                            if (null != gameInfo && gameId == detachableTask.gameId) {
                                progressBar.setProgressText(null, STATE_PAUSED);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            break;
            case DOWNLOAD_EVENT_COMPLETE: {
                if (isEventForThisGame(msg)) {
                    // Completion jumps straight to the install label at 100%.
                    progressBar.setProgressText(100, STATE_INSTALL); // 下载完成后马上进入安装状态
                    Integer resid = iconForState(progressBar.getText());
                    iconBitmap = resid != null ? ((BitmapDrawable) resources.getDrawable(resid)).getBitmap() : null;
                    progressBar.setBitmap(iconBitmap);
                }
            }
            break;
            case DOWNLOAD_EVENT_ERROR:
                if (isEventForThisGame(msg)) {
                    // After an error the label becomes resume, so the next click goes through the
                    // space prompt and resumeDownload.
                    progressBar.setProgressText(null, STATE_RESUME);

                    Integer resid = iconForState(progressBar.getText());
                    iconBitmap = resid != null ? ((BitmapDrawable) resources.getDrawable(resid)).getBitmap() : null;
                    progressBar.setBitmap(iconBitmap);
                }
                break;
            // Here msg.data is a Pair whose first element is the InstalledPackage. A match needs
            // its rank to equal gameId and its package name to equal packageName.
            case PACKAGE_INSTALLED: {
                if (null != gameInfo) {
                    InstalledPackage installedPackage = (InstalledPackage) ((Pair) msg.data).first;
                    if (playType == 1 && installedPackage.rank == gameId
                            && installedPackage.packageInfo.packageName.equals(packageName)) {
                        progressBar.setProgressText(100, STATE_OPEN);
                        Integer resid = iconForState(progressBar.getText());
                        iconBitmap = resid != null ? ((BitmapDrawable) resources.getDrawable(resid)).getBitmap() : null;
                        progressBar.setBitmap(iconBitmap);
                        // Re-enables the button that the installing state disabled.
                        downloadButton.setEnabled(true);
                    }
                }
            }
            break;
            // Extraction and silent install look the same to the user: 100% with the installing
            // label and a disabled button. PACKAGE_INSTALLED or the clear event re-enables it.
            case PACKAGE_START_EXTRACTING_DATA_PACKAGE:
            case PACKAGE_START_SILENT_INSTALL:
                if (isEventForThisGame(msg)) {
                    progressBar.setProgressText(100, STATE_INSTALLING);
                    Integer resid = iconForState(progressBar.getText());
                    iconBitmap = resid != null ? ((BitmapDrawable) resources.getDrawable(resid)).getBitmap() : null;
                    progressBar.setBitmap(iconBitmap);

                    downloadButton.setEnabled(false);
                }
                break;
            // 清除安装中或解压中的状态
            case PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE:
                if (isEventForThisGame(msg)) {
                    // Clearing the installing state goes back to the install label and enables the
                    // button again, so the user can retry the install.
                    progressBar.setProgressText(100, STATE_INSTALL);
                    Integer resid = iconForState(progressBar.getText());
                    iconBitmap = resid != null ? ((BitmapDrawable) resources.getDrawable(resid)).getBitmap() : null;
                    progressBar.setBitmap(iconBitmap);

                    downloadButton.setEnabled(true);
                }
                break;
            case DOWNLOAD_EVENT_PREPARE:
                DownloadTask task = (DownloadTask) msg.data;
                break;
            // For file-length, resume and progress messages, msg.data is a ScheduledItem whose
            // target is the DownloadTask. The pause icon is used because these arrive while the
            // download runs.
            case DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH: {
                ScheduledItem item = (ScheduledItem) msg.data;
                if (isTaskForThisGame(item.target)) {
                    Integer resid = iconForState(STATE_PAUSED);
                    iconBitmap = resid != null ? ((BitmapDrawable) resources.getDrawable(resid)).getBitmap() : null;
                    // A null text is passed, so only the percentage from startTime/endTime is
                    // refreshed.
                    updateButton(null, item.startTime, item.endTime, iconBitmap);
                }
                break;
            }
            case DOWNLOAD_EVENT_STOP: {
                DownloadTask detachableTask = (DownloadTask) msg.data;
                if (isTaskForThisGame(detachableTask)) {
                    Integer resid = iconForState(STATE_RESUME);
                    iconBitmap = resid != null ? ((BitmapDrawable) resources.getDrawable(resid)).getBitmap() : null;
                    // Stop shows the resume label with the task's own downloadedBytes over
                    // fileLength. For example, 300 of 1200 bytes gives 25%.
                    updateButton(STATE_RESUME, detachableTask.downloadedBytes, detachableTask.fileLength, iconBitmap);
                }
                break;
            }
            case DOWNLOAD_EVENT_RESUME: {
                ScheduledItem item = (ScheduledItem) msg.data;
                if (isTaskForThisGame(item.target)) {
                    Integer resid = iconForState(STATE_PAUSED);
                    iconBitmap = resid != null ? ((BitmapDrawable) resources.getDrawable(resid)).getBitmap() : null;
                    updateButton(STATE_PAUSED, item.startTime, item.endTime, iconBitmap);
                }
                break;
            }
            case DOWNLOAD_EVENT_CANCEL: {
                DownloadTask detachableTask = (DownloadTask) msg.data;
                if (isTaskForThisGame(detachableTask)) {
                    Integer resid = iconForState(STATE_RESUME);
                    iconBitmap = resid != null ? ((BitmapDrawable) resources.getDrawable(resid)).getBitmap() : null;
                    // Cancel resets to the fresh download label with 0/0, so no percentage is
                    // shown.
                    updateButton(STATE_DOWNLOAD, 0, 0, iconBitmap);
                }
                break;
            }
            case DOWNLOAD_EVENT_PROGRESS_UPDATE: {
                ScheduledItem item = (ScheduledItem) msg.data;
                if (isTaskForThisGame(item.target)) {
                    Integer resid = iconForState(STATE_PAUSED);
                    iconBitmap = resid != null ? ((BitmapDrawable) resources.getDrawable(resid)).getBitmap() : null;
                    updateButton(null, item.startTime, item.endTime, iconBitmap);
                }
                break;
            }
            default:
                // Any other message type goes to BrowserPage.
                super.onMessage(msg);
                break;
        }
    }

    /**
     * Used for messages whose data is a DownloadTask. It is false until game data has been parsed,
     * and false whenever playType is not 1. packageName is non-null on the true path because it is
     * set together with playType 1.
     */
    private boolean isEventForThisGame(PooledMessage msg) {
        if (null != gameInfo && playType == 1) // 只有真实的下载任务才进行是不是此游戏的判定
        {
            DownloadTask detachableTask = (DownloadTask) msg.data;
            return detachableTask.gameId == gameId && detachableTask.packageName.equals(packageName);
        }
        return false;
    }

    private boolean isTaskForThisGame(DownloadTask task) {
        // Checks for null task and null gameInfo but not playType. When packageName is null
        // because playType is not 1, equals(null) is false, so no task matches.
        return null != task && null != gameInfo && task.gameId == gameId && task.packageName.equals(packageName);
    }

    /**
     * 解析网页发过来的数据
     */
    private void parseGameInfo(PooledMessage msg){
        // msg.data must be a JSON string. gameId and playType are required; a missing key throws,
        // is printed, and leaves any fields already assigned (such as gameInfo) in place.
        try {
            gameInfo = new JSONObject((String) msg.data);
            gameId = gameInfo.getInt("gameId");
            playType = gameInfo.getInt("playType");

            boolean needToInitProgress = false;

            String state;
            if (playType == 1) {
                downloadButton.setEnabled(true);

                packageName = gameInfo.getString("packageName");

                int versionCode = gameInfo.getInt("versionCode");
                // The status string selects the label: "3" shows pause (running) and "4" shows
                // resume, both with stored progress merged; "0" download, "2" upgrade, "1" open,
                // "7" installing with the button disabled, and anything else install.
                String statusResult = BrivoViaClientJSBridge.getPackageStateImpl(app, gameId, packageName, versionCode);
                if ("3".equals(statusResult)) {
                    state = STATE_PAUSED;
                    mergeDownloadProgress(gameId, packageName);
                } else if ("4".equals(statusResult)) {
                    state = STATE_RESUME;
                    mergeDownloadProgress(gameId, packageName);
                } else if ("0".equals(statusResult)) {
                    state = STATE_DOWNLOAD;
                } else if ("2".equals(statusResult)) {
                    state = STATE_UPGRADE;
                } else if ("1".equals(statusResult)) {
                    state = STATE_OPEN;
                    needToInitProgress = true;
                } else if ("7".equals(statusResult)) {
                    state = STATE_INSTALLING;
                    downloadButton.setEnabled(false);
                } else {
                    state = STATE_INSTALL;
                    needToInitProgress = true;
                }
            } else {
                if (playType == 0) // 0代表即将开放
                {
                    downloadButton.setEnabled(false);
                    state = STATE_COMING_SOON;
                } else {// 不是真实的下载任务，那么会进入游戏
                    downloadButton.setEnabled(true);
                    state = STATE_START_GAME;
                    needToInitProgress = true;// 显示下载完成的图标
                }
            }
            // progress is created only while null, so a second game-data message keeps the earlier
            // progress unless mergeDownloadProgress replaced it. Open, install and enter game
            // start at 100/100, which shows 100%; the others start at 0/0, which shows no
            // percentage.
            if (progress == null) {
                if (needToInitProgress) {// 初始化为下载完成的状态
                    progress = new ScheduledItem(null, 100, 100, 0);
                } else {
                    progress = new ScheduledItem(null, 0, 0, 0);
                }
            }
            Integer resid = iconForState(state);
            iconBitmap = resid != null ? ((BitmapDrawable) resources.getDrawable(resid)).getBitmap() : null;
            // The icon comes from the chosen state; for states with no icon, a null bitmap is
            // passed.
            updateButton(state, progress.startTime, progress.endTime, iconBitmap);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始下载
     */
    private void startDownloadTask(JSONObject gameData) {
        try {
            // The game data is wrapped under the key jsonObj before it is passed to
            // DownloadHelper. A JSONException from put shows a failure toast instead.
            JSONObject temp = new JSONObject();
            temp.put("jsonObj", gameData);
            DownloadHelper.startDownload(temp);
        } catch (JSONException e) {
            app.showShortToast("启动下载任务失败.");
            e.printStackTrace();
        }
    }

    /**
     * 继续下载
     */
    void resumeDownload(int gameId, String packageName) {
        // Reached directly from onClick when the space prompt returns true, or later through
        // DownloadResumeListener.onConfirm. The service resumes the task only when isDownloaded
        // returns true, but the pause label and the continue stat are applied in both cases.
        try {
            if (downloadManager.isDownloaded(gameId, packageName)) {
                app.getDownloadService().resumeTask(gameId, packageName, true);
            }
            progressBar.setProgressText(null, STATE_PAUSED);

            if (null != pageUrl && pageUrl.contains("pagetype=03")) {
                statsManager.addStat("btn_continue`" + fromPage + "`" + gameId + "`");
            } else if (-1 != alarmType) {
                InterestGameNotifier.getInstance().reportContinue(alarmType, gameId);
            } else {
                statsManager.addStat("btn_continue`" + fromPage + "`" + gameId + "`");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将两个下载任务的进度合并到{@link #progress}
     */
    private void mergeDownloadProgress(int gameId, String packageName) {
        // The values from findPacketDownload are added into mergeTask in place, so whatever that
        // task object is, it ends up holding the summed values.
        DownloadTask mergeTask = downloadManager.findDownload(gameId, packageName);
        DownloadTask downloadTask = downloadManager.findPacketDownload(
                gameId, packageName);
        // With no main record, progress is left untouched. With only a main record, its bytes are
        // used. With both records and positive lengths, they are summed: 30/100 plus 10/50 gives
        // 40/150, shown as 26%. If either length is 0 or less, the result is 0/0.
        if (null != mergeTask) {
            if (null == downloadTask) {
                progress = new ScheduledItem(null, mergeTask.downloadedBytes, mergeTask.fileLength, 0);
            } else if (mergeTask.fileLength > 0 && downloadTask.fileLength > 0) {
                mergeTask.downloadedBytes += downloadTask.downloadedBytes;
                mergeTask.fileLength += downloadTask.fileLength;
                progress = new ScheduledItem(null, mergeTask.downloadedBytes, mergeTask.fileLength, 0);
            } else {
                progress = new ScheduledItem(null, 0, 0, 0);
            }
        }

    }

    /**
     * Download and coming-soon choose which bar is visible; every other text shows the main bar.
     * Coming-soon draws on the secondary bar with the download icon, not iconFromServer, yet the
     * main bar still receives the text and icon below while hidden.
     */
    private void updateButton(String text, long startTime, long endTime, Bitmap iconFromServer) {
        if (STATE_DOWNLOAD.equals(text)) {
            progressBar.setProgressText(null, STATE_DOWNLOAD);
            progressBar.setVisibility(View.VISIBLE);
            secondaryProgressBar.setVisibility(View.GONE);
        } else if (STATE_COMING_SOON.equals(text)) {
            secondaryProgressBar.setProgressText(null, STATE_COMING_SOON);
            // iconForState(STATE_DOWNLOAD) always returns an id, so unboxing it here cannot hit
            // null.
            iconBitmap = ((BitmapDrawable) resources.getDrawable(iconForState(STATE_DOWNLOAD))).getBitmap();
            secondaryProgressBar.setBitmap(iconBitmap);
            secondaryProgressBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            secondaryProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        // The button's own text is cleared so that only the progress bar's label is visible over
        // it.
        downloadButton.setText("");
        progressBar.setBitmap(iconFromServer);
        if (endTime != 0) {
            // Computed in long before the int cast and truncated: 512 of 2048 gives 25. When
            // endTime is 0, no percentage is passed.
            int progress = (int) (100 * startTime / endTime);
            progressBar.setProgressText(progress, text);
        } else {
            progressBar.setProgressText(null, text);
        }
    }

    /**
     * Returns a drawable id, or null for enter game, coming soon, installing, and any unknown or
     * null text; callers turn null into a null bitmap. Upgrade reuses the download icon.
     */
    private Integer iconForState(String state) {
        Integer result = null;
        if (STATE_DOWNLOAD.equals(state)) {
            result = R.drawable.game_detail_btn_icon_download;
        } else if (STATE_RESUME.equals(state)) {
            result = R.drawable.game_detail_btn_icon_start;
        } else if (STATE_PAUSED.equals(state)) {
            result = R.drawable.game_detail_btn_icon_pause;
        } else if (STATE_OPEN.equals(state)) {
            result = R.drawable.game_detail_btn_icon_open;
        } else if (STATE_INSTALL.equals(state)) {
            result = R.drawable.game_detail_btn_icon_install;
        } else if (STATE_UPGRADE.equals(state)) {
            result = R.drawable.game_detail_btn_icon_download;
        } else if (STATE_START_GAME.equals(state)) {
            // 无图标
        } else if (STATE_COMING_SOON.equals(state)) {
            // 无图标
        } else if (STATE_INSTALLING.equals(state)) {
            // 无图标
        }
        return result;
    }

}
