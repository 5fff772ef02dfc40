/*
 * Connects the JavaScript in the app's web pages to native features through static methods that
 * each take the calling WebView and, usually, a JSONObject of named arguments. The features are
 * download control, package-state queries, gift and subscription calls to the server, session and
 * expiring key/value stores, the clipboard, device attributes and page switching. A handler either
 * returns a string synchronously, posts a message to the application's event dispatcher, or hands
 * a task object to ThreadUtil.runInBackground so that network or database work runs off the
 * calling thread. Some results go back to the page through JsBridgeCalls using the page's
 * callbackId, and that path casts the WebView to BrowserTab. JSON errors are mostly caught and
 * printed, so a missing key usually gives an empty, null or default result instead of an exception
 * reaching the page.
 */
package cn.brivovia.gamemanager.bridge;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.bridge.cache.FileCache;
import cn.brivovia.gamemanager.bridge.dataapi.DataApi;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.download.DownloadHelper;
import cn.brivovia.gamemanager.model.BookGift;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.GiftInfo;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.gift.GiftDataManager;
import cn.brivovia.gamemanager.interest.InterestGameNotifier;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.memcache.ExpiringCache;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.page.PageId;
import cn.brivovia.gamemanager.service.DownloadService;
import cn.brivovia.gamemanager.stats.StatUploader;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.AppInfoUtil;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.NativeUtil;
import cn.brivovia.gamemanager.util.PathUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state and methods are static, so every page and WebView shares the same session cache and
 * stat reporter. Every handler takes the WebView first, even the ones that never read it.
 */
public class BrivoViaClientJSBridge {
    /**
     * Process-wide store behind setSessionString and getSessionString. Being an LruCache, it
     * evicts the least recently used entries once the total size reported by StringSizeCache
     * passes 204800, and a later read of an evicted key returns as if it had never been set.
     */
    private static android.support.v4.util.LruCache sessionCache = new StringSizeCache(204800);
    /**
     * Matches every single-quote character. MULTILINE changes nothing here because the pattern has
     * no anchors.
     */
    static final Pattern singleQuotePattern = Pattern.compile("'", Pattern.MULTILINE);
    /**
     * Filled on the first addStat call and reused after that, so the stats reporter is fetched
     * from the application only once.
     */
    private static StatUploader statTracker;

    /**
     * Bridge entry point. It reads pkgName and defers to the overload below. A missing key or any
     * failure during launch is printed and goes no further.
     */
    public static void startupApp(WebView webView, JSONObject object) {
        try {
            startupApp(BrivoViaClientApplication.getInstance(), object.getString("pkgName"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launching the client's own package only shows a toast, because the client is already
     * running. Any other package is started through its launch intent from PackageManager. Any
     * exception from that launch, including one for a package with no launcher entry, is caught
     * and printed.
     */
    public static void startupApp(BrivoViaClientApplication app, String pkgName) {
        if (pkgName.equals(app.getPackageName())) {
            app.showShortToast("已经启动九游游戏中心.");
        } else {
            try {
                app.startActivity(app.getPackageManager().getLaunchIntentForPackage(pkgName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The download always starts first. The stat below only adds reporting and never changes
     * whether the download happens.
     */
    public static void downloadApp(final WebView webView, JSONObject object) {
        DownloadHelper.startDownloadWithView(webView, object);

        // This preference defaults to false, so the stat is recorded only after other code has set
        // it to true.
        boolean flag = BrivoViaClientApplication.getInstance().getPrefs()
                .getBoolean("pref_key_from_notifictions_special",
                        false);
        if (flag) {
            try {
                int id = BrivoViaClientApplication.getInstance().getPrefs()
                        .getInt("pref_key_from_notifictions_id",
                                0);
                // gameId is read from the nested "jsonObj" object. If it is missing, the
                // JSONException is swallowed silently: the download has already started, but no
                // stat is recorded.
                long gameId = object.getJSONObject("jsonObj").getLong("gameId");
                // The stat key joins its fields with backticks. For example, gameId 42 and
                // preference id 7 give "btn_down`zt_xx`42`7", the same text that is logged just
                // below.
                BrivoViaClientApplication
                        .getInstance()
                        .getStatsReporter()
                        .addStat(
                                "btn_down`zt_xx`" + gameId + "`"
                                        + id);

                Logger.verbose("btn_down`zt_xx`" + gameId + "`"
                        + id);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Posts INSTALL_APP only when a stored download task matches both gameId and pkgName. With no
     * match nothing happens and no toast is shown. The failure toast appears only when one of the
     * two keys is missing.
     */
    public static void installApp(WebView webView, JSONObject object) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        try {
            DownloadTask task = app
                    .getDatabaseManager()
                    .findDownload(object.getInt("gameId"),
                            object.getString("pkgName"));
            if (task != null) {
                app.getEventDispatcher().post(MessageType.INSTALL_APP, task,
                        3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            app.showShortToast("启动安装失败.");
        }
    }

    /**
     * Returns at once. DownloadInfoTask does the lookup on a background thread.
     */
    public static void getCurDownloadingTasksAsync(final WebView webView, final JSONObject object) {
        ThreadUtil.runInBackground(new DownloadInfoTask(webView, object));
    }

    /**
     * Works out a state code as a string in a fixed order: the live download service first, then
     * the stored download record, then how the installed package compares. It returns "0" when no
     * rule matches or when any exception is thrown along the way.
     */
    public static String getPackageStateImpl(BrivoViaClientApplication app, int gameId,
                                             String pkgName, int versionCode) {
        String stateCode = "0";
        DownloadService service = app.getDownloadService();
        try {
            if (service != null) {
                // A live status of 1 gives "3" and 2 gives "4". Any other live status, or no
                // service at all, falls through to the database.
                int taskState = service.getStatus(gameId, pkgName);
                if (taskState
                        == 1) {
                    return "3";
                } else if (taskState
                        == 2) {
                    return "4";
                }
            }

            DatabaseManager helper = app.getDatabaseManager();
            // Index 0 holds the stored state and index 1 the task's version code, as the reads
            // further down use them. A null array means no record exists, and the later branches
            // test for that.
            int dbTastState[] = helper.getDownloadStateAndVersion(gameId, pkgName);

            if (dbTastState != null) {
                // states 5 and 6 are taken as stored, any other state is the lower of the two recorded ones
                int state=
                        dbTastState[0] == 5 ||
                        dbTastState[0] == 6 ?
                                dbTastState[0] : Math.min(dbTastState[0], helper.getPacketDownloadState(gameId, pkgName));


                // States 3, 4 and any other value leave the switch without returning, so they go
                // on to the installed-package checks.
                switch (state ) {
                    case 0:
                    case 1: {
                        return "3";
                    }
                    case 2: {
                        return "4";
                    }
                    case 5:
                    case 6:
                        return "7";
                }
            }

            // An installed package counts only when its rank equals the requested gameId. A
            // package with the same name but another rank is handled as if it were not installed.
            InstalledPackage installedApp = app.getGameInfoManager()
                    .getInstalledGame(pkgName);
            if (installedApp != null && installedApp.rank == gameId) {
                // If the installed version is at least the requested one, the result is "1"
                // whatever the database holds.
                if (installedApp.packageInfo.versionCode >= versionCode) {
                    stateCode = "1";
                } else {
                    if (dbTastState != null) {
                        int status = dbTastState[0];
                        int taskVer = dbTastState[1];
                        // For example, installed 100, requested 120 and record [3, 120] give "6",
                        // because the finished task is newer than what is installed. Record [3,
                        // 90] gives "1".
                        if (status == 3
                                && taskVer > installedApp.packageInfo.versionCode) {
                            stateCode = "6";
                        } else {
                            stateCode = "1";
                        }
                    } else {
                        stateCode = "1";
                    }
                }
            } else {
                // Not installed for this game but with a stored state of 3 gives "5". Every other
                // case keeps the initial "0".
                if (dbTastState != null
                        && dbTastState[0] == 3) {
                    stateCode = "5";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stateCode;
    }

    /**
     * Returns at once. PackageStateTask does the work on a background thread.
     */
    public static void getPackageState(final WebView webView, final JSONObject object) {
        ThreadUtil.runInBackground(new PackageStateTask(object, webView));
    }

    /**
     * Passes true as the third argument to stopTask. Does nothing when the download service is not
     * available. Missing keys are caught and printed.
     */
    public static void stopDownloadTask(WebView webView, JSONObject object) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        DownloadService service = app.getDownloadService();
        if (service != null) {
            try {
                service.stopTask(object.getInt("gameId"), object.getString("pkgName"), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The callback is built before the prompt and carries the same WebView and arguments. The
     * download resumes here only when promptDownload returns true. When it returns false, nothing
     * is resumed by this method.
     */
    public static void resumeDownloadTask(WebView webView, JSONObject object) {
        ActivityCallback callback = new ActivityCallback(webView, object);
        if (BrivoViaClientApplication.getInstance().promptDownload(0L, callback)) {
            resumeDownloadAndNotify(webView, object);
        }
    }

    /**
     * resumeDownload catches its own errors, so a JSONException here can only come from a missing
     * callbackId, and by then the resume has already been tried. The WebView must be a BrowserTab:
     * any other type makes the cast throw ClassCastException, which this catch does not handle.
     */
    static void resumeDownloadAndNotify(WebView webView, JSONObject object) {
        try {
            resumeDownload(object);
            JsBridgeCalls.sendCallback((BrowserTab) webView, object.getString("callbackId"));
        } catch (JSONException e) {
            BrivoViaClientApplication.getInstance().showShortToast("启动下载任务失败.");
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the application has no download service yet.
     */
    private static void resumeDownload(JSONObject object) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        DownloadService service = app.getDownloadService();
        if (service != null) {
            resumeDownloadWith(object, service);
        }
    }

    /**
     * Passes true as the third argument to resumeTask. A missing gameId or pkgName is caught here
     * and printed, so callers never see it.
     */
    private static void resumeDownloadWith(JSONObject object, DownloadService service) {
        try {
            service.resumeTask(object.getInt("gameId"), object.getString("pkgName"), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is boxed as a Boolean and sent along with the WebView, so the receiver knows which
     * view to change. A missing flag means no message is posted.
     */
    public static void setEnableTouchScrollForWebView(WebView webView, final JSONObject object) {
        try {
            BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.WEBVIEW_EVENT_SET_ENABLE_TOUCH_SCROLL_FOR_WEBVIEW,
                    Boolean.valueOf(object.getBoolean("flag")), 3, webView);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getImgCacheDir(WebView webView, JSONObject object) {
        String dir = "";
        try {
            dir = "file://"
                    + AppEnvironmentUtil.getWebImagesDir(BrivoViaClientApplication.getInstance())
                    .getAbsolutePath();
            if (object.has("callbackId")) {
                JsBridgeCalls.sendCallbackString((BrowserTab) webView,
                        object.getString("callbackId"), dir);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dir = "";
        }
        return dir;
    }

    /**
     * A missing msg key shows no toast.
     */
    public static void showMessage(WebView webView, JSONObject object) {
        try {
            BrivoViaClientApplication.getInstance().showShortToast(object.getString("msg"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The WebView is used only as a Context to find the base URL. The search page is opened with
     * an empty kwds parameter, for example base + "/srhout.html?kwds=", so it starts with no
     * keyword.
     */
    public static void showSearchDialog(final WebView webView) {
        String htmlDir = PathUtil.getBaseUrl(webView.getContext());
        String srhUrl = htmlDir
                + "/srhout.html"
                + "?kwds=";
        Pair<PageId, Object> msg = new Pair<PageId, Object>(
                PageId.PAGE_ID_SEARCH_VIEW, srhUrl);
        BrivoViaClientApplication.getInstance().getEventDispatcher()
                .post(MessageType.SWITCH_PAGE, msg,
                        3);
    }

    /**
     * The whole argument object goes to the receiver unchanged, so the receiver reads the keys it
     * needs.
     */
    public static void showReportDialog(WebView webView, final JSONObject object) {
        BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.SHOW_REPORT_DIALOG,
                object, 3);
    }

    /**
     * Forwards the whole object along with the WebView, so the comment count is set for that view.
     */
    public static void setCommentNumInTab(final WebView webView, final JSONObject object) {
        BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.GAME_DETAIL_SET_COMMENT_COUNT,
                object, 3, webView);
    }

    /**
     * Both key and value are required. If either is missing, nothing is stored. An existing key is
     * overwritten.
     */
    public static void setSessionString(WebView webView, JSONObject object) {
        try {
            sessionCache.put(object.getString("key"), object.getString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When callbackId is present, the value goes through the callback and the method itself
     * returns "". A missing key, an unknown key or an evicted entry also returns "".
     */
    public static String getSessionString(WebView webView, JSONObject object) {
        try {
            if (null != sessionCache) {
                String key = object.getString("key");
                String value = (String) sessionCache.get(key);
                if (null != value) {
                    // If clearCache is true, the entry is removed once it has been read, so the
                    // value can be read only once.
                    if (object.has("clearCache")) {
                        if (object.getBoolean("clearCache")) {
                            sessionCache.remove(key);
                        }
                    }
                    if (object.has("callbackId")) {
                        JsBridgeCalls.sendCallbackString((BrowserTab) webView, object.getString("callbackId"), value);
                    } else {
                        return value;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only the "info" string is forwarded, not the whole object, and a missing info key means
     * nothing is posted.
     */
    public static void setCurrentDownloadInfo(WebView webView, final JSONObject object) {
        try {
            BrivoViaClientApplication.getInstance().getEventDispatcher()
                    .post(MessageType.WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT,
                            object.getString("info"), 3, webView);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a non-null object with a "key" entry. Otherwise it logs an error and records nothing.
     */
    public static void addStat(WebView webView, final JSONObject object) {
        try {
            if (object != null && object.has("key")) {
                if (statTracker == null) {
                    statTracker = BrivoViaClientApplication.getInstance().getStatsReporter();
                }
                statTracker.addStat(object.getString("key"));
            } else {
                Logger.error("jsonObject is null or have no value mapped by 'key'");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole argument object travels in the page-switch pair, so the slide-show page receives
     * everything the script sent.
     */
    public static void showSlideShow(WebView webView, JSONObject object) {
        Pair<PageId, Object> msg = new Pair<PageId, Object>(PageId.PAGE_ID_SLIDE_SHOW, object);
        BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.SWITCH_PAGE,
                msg, 3);
    }

    /**
     * Returns the size in density-independent units as JSON. When the view has not been laid out
     * yet and reports 0, the full display size is used instead. For example, 1080 px wide at
     * density 3.0 gives width 360.0.
     */
    public static String getScreenDimension(WebView webView) {
        String result = null;
        try {
            float ratio = webView.getResources().getDisplayMetrics().density;
            JSONObject object = new JSONObject();
            int web_view_width = webView.getWidth();
            int web_view_height = webView.getHeight();
            if (web_view_width == 0) {
                web_view_width = webView.getResources().getDisplayMetrics().widthPixels;
            }
            if (web_view_height == 0) {
                web_view_height = webView.getResources().getDisplayMetrics().heightPixels;
            }
            object.put("width", web_view_width / ratio);
            object.put("height", web_view_height / ratio);
            result = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = "{}";
        }
        return result;
    }

    /**
     * Unlike most handlers here, this one passes 2 as the dispatcher argument and no WebView.
     */
    public static void switchWebViewConsoleLog(WebView webView, final JSONObject object) {
        try {
            BrivoViaClientApplication.getInstance().getEventDispatcher()
                    .post(MessageType.SWITCH_WEBVIEW_CONSOLE_LOG, Boolean.valueOf(object.getBoolean("flag")),
                            2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once. ReadLocalFileTask reads the file on a background thread.
     */
    public static void readFileAsync(final WebView webView, final JSONObject object) {
        ThreadUtil.runInBackground(new ReadLocalFileTask(object, webView));
    }

    /**
     * The path is taken relative to the html directory. It returns null when the path leads
     * outside that directory or when path or encoding is missing.
     */
    public static String readFileSync(final WebView webView, final JSONObject object) {
        String result = null;
        try {
            String htmlDir = String.valueOf(BrivoViaClientApplication.getInstance().getHtmlDir());
            String fullPath = htmlDir + "/" + object.getString("path");
            // The containment check runs before any read, so paths such as "../x" are refused and
            // logged.
            if (isInsideDir(htmlDir, fullPath)) {
                result = FileCache.readText(fullPath, object.getString("encoding"));
            } else {
                Logger.error("readFileSync path outside html dir: " + fullPath);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. For example, base /a/html with target /a/html/../x becomes /a/x, which does not start
     * with "/a/html/", so the result is false.
     */
    private static boolean isInsideDir(String baseDir, String fullPath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(fullPath).getCanonicalPath();
            // The trailing separator stops a sibling such as /a/html2 from matching base /a/html.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            // If a canonical path cannot be worked out, the path is treated as outside, so
            // readFileSync reads nothing.
            return false;
        }
    }

    /**
     * Passes the integer threshold to the BrowserTab. A missing or non-integer threshold is
     * ignored. A WebView that is not a BrowserTab makes the cast throw outside this catch.
     */
    public static void setHitPageBottomThreshold(WebView view, JSONObject object) {
        try {
            ((BrowserTab) view).setHitPageBottomThreshold(object.getInt("threshold"));
        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * A missing title means nothing is posted.
     */
    public static void setTopNavTitle(WebView webView, JSONObject object) {
        try {
            BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.WEBVIEW_EVENT_SET_TITLE,
                    object.getString("title"), 3, webView);
        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * Returns a JSON object holding the no-images preference, the network type and the API host.
     * On a JSON error it falls back to "{}".
     */
    public static String getSettingProperties(WebView webView) {
        String result = "{}";
        try {
            final SharedPreferences prefs = webView.getContext().getSharedPreferences(
                    "BrivoViaClient", Context.MODE_PRIVATE);
            JSONObject object = new JSONObject();
            object.put("no_images", prefs.getBoolean("pref_no_images", false));
            object.put("network_type", BrivoViaClientApplication.getInstance().getNetworkType().getValue());
            object.put("h5_api_host", BrivoViaClientApplication.getInstance().getApiHostString());
            result = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Encrypts the bytes of the data string, taken in the platform default charset, then
     * Base64-encodes them. With Base64.DEFAULT the output contains line breaks. A missing data key
     * returns null.
     */
    public static String encryptDataSync(final WebView webView, final JSONObject object) {
        String encryptedString = null;
        try {
            byte[] data = object.getString("data").getBytes();
            byte[] encryptedData = AppEnvironmentUtil.encryptBytes(data);
            encryptedString = Base64.encodeToString(encryptedData, Base64.DEFAULT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return encryptedString;
    }

    /**
     * A data key that is present but empty is replaced by BrivoViaClientApplication.deviceInfo.
     * When the key is absent, data stays empty and that empty string is what gets hashed.
     */
    public static String signDataSync(WebView webView, JSONObject object) {
        String signedData = null;
        try {
            String data = "";
            if (object.has("data")) {
                data = object.getString("data");
                if (data == null || "".equals(data)) {
                    data = BrivoViaClientApplication.deviceInfo;
                }
            }
            signedData = NativeUtil.getMd5Treated(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return signedData;
    }

    /**
     * Builds an object keyed by permission id, each entry holding def and desc. Ids with no
     * registry entry are left out. For example, ids [3, 99] with only 3 known give {"3":{...}}.
     * Any error discards the partial result and returns "{}".
     */
    public static String getPermissionDesc(final WebView webView, final JSONObject object) {
        String result = "{}";
        try {
            JSONArray jsonArray = object.getJSONArray("ids");
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < jsonArray.length(); i++) {
                int permId = jsonArray.getInt(i);
                StringPair pair = PermissionRegistry.getPermission(permId);
                if (pair != null) {
                    JSONObject pairJson = new JSONObject();
                    pairJson.put("def", pair.first);
                    pairJson.put("desc", pair.second);
                    jsonObject.put(String.valueOf(permId), pairJson);
                }
            }
            result = jsonObject.toString();
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    /**
     * Chooses the attribute by the exact, case-sensitive flag string. An unknown or missing flag
     * returns null.
     */
    public static String getAttributeValue(final WebView webView, final JSONObject object) {
        String result = null;
        BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
        try {
            String flag = object.getString("flag");
            if ("uuid".equals(flag)) {
                result = AppEnvironmentUtil.getSessionId(application);
            } else if ("imei".equals(flag)) {
                result = AppEnvironmentUtil.getDeviceId(application);
            } else if ("model".equals(flag)) {
                result = Build.MODEL;
            } else if ("mac".equals(flag)) {
                result = application.getMacAddress();
            } else if ("network".equals(flag)) {
                result = application.getNetworkType().getValue();
            } else if ("apkversion".equals(flag)) {
                result = AppInfoUtil.getVersionName(application);
            } else if ("versioncode".equals(flag)) {
                result = AppInfoUtil.getVersionCode(application);
            } else if ("templateversion".equals(flag)) {
                result = AppEnvironmentUtil.getTemplateVersion(application);
            } else if ("systemversion".equals(flag)) {
                result = Build.VERSION.RELEASE;
            } else if ("cpucores".equals(flag)) {
                result = String.valueOf(FileUtil.getCpuCores());
            } else if ("cpufreq".equals(flag)) {
                result = String.valueOf(FileUtil.getCpuFreq());
            } else if ("realscreenw".equals(flag)) {
                // These screen values are raw pixels from the display metrics. getScreenDimension,
                // by contrast, divides by density.
                result = String.valueOf(webView.getResources().getDisplayMetrics().widthPixels);
            } else if ("realscreenh".equals(flag)) {
                result = String.valueOf(webView.getResources().getDisplayMetrics().heightPixels);
            } else if ("density".equals(flag)) {
                result = String.valueOf(webView.getResources().getDisplayMetrics().density);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns at once. LotteryStateTask does the work on a background thread.
     */
    public static void setLotteryState(final WebView webView, final JSONObject object) {
        ThreadUtil.runInBackground(new LotteryStateTask(object, webView));
    }

    /**
     * Forwards the whole object along with the WebView, so the scroll setting is applied to that
     * view.
     */
    public static void setGameDetailPageScroll(WebView webView, final JSONObject object) {
        BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.GAME_DETAIL_VIEW_PAGE_CAN_SCROLL,
                object, 3, webView);
    }

    /**
     * Forwards the whole object without the WebView.
     */
    public static void setNativeDefaultActionState(WebView webView, JSONObject object) {
        BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.NATIVE_DEFAULT_ACTION_STATE,
                object, 3);
    }

    /**
     * Schedules BrowserRefreshTask for the given view 2000 ms from now and returns at once.
     */
    public static void hackDestroyWebView(WebView view) {
        ThreadUtil.postDelayed(2000L, new BrowserRefreshTask(view));
    }

    /**
     * Returns at once. InstalledGamesTask gathers the installed games on a background thread.
     */
    public static void getInstalledGame(final WebView webView, final JSONObject object) {
        ThreadUtil.runInBackground(new InstalledGamesTask(webView, object));
    }



    /**
     * Fills param from the server's subscribe reply. sceneId is read before the code is stored, so
     * a missing sceneId leaves param empty. A failure reply records the server's msg, or "" when
     * it has none.
     */
    static void handleSubscribeGiftResult(JSONObject param, JSONObject objectSent,
                                          JSONObject resultObject) {
        try {
            JSONObject stateObject = resultObject.getJSONObject("state");
            String code = stateObject.getString("code");
            String sceneId = objectSent.getString("sceneId");
            param.put("code", code);
            // Success is tested by prefix, so "200" and any longer code starting with "200" both
            // count.
            if (code.startsWith("200") && (objectSent != null)) {
                param.put("sceneId", sceneId);
                param.put("result", true);
                JSONObject dataObject = resultObject.getJSONObject("data");
                if (dataObject.has("getStartTime")) {
                    Logger.verbose("resultjSON has getStartTime, begin to insert data to database");
                    BookGift subscribeInfo = buildSubscribeInfo(objectSent);
                    if (subscribeInfo != null) {
                        // The stored time is 30 minutes (1,800,000 ms) before getStartTime. For
                        // example, 5,000,000 gives 3,200,000. The local record is written only
                        // when the reply's data contains getStartTime.
                        subscribeInfo.getGiftTime = FileUtil.getLong(dataObject, "getStartTime")
                                - (long) (30 * 60 * 1000);
                        GiftDataManager.getInstance().insertRecord(subscribeInfo);
                    }
                }
            } else {
                putFailure(param, sceneId,
                        stateObject.has("msg") ? stateObject.getString("msg") : "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns at once. GiftStateTask does the work on a background thread.
     */
    public static void subscribeGift(final WebView webView, final JSONObject object) {
        ThreadUtil.runInBackground(new GiftStateTask(object, webView));
    }

    /**
     * Builds a local booking record from the page's arguments, using defaults for optional fields.
     * expired is set only when subscribeValid is present, with true stored as 1. Any exception
     * returns null, and the caller then skips the insert.
     */
    private static BookGift buildSubscribeInfo(JSONObject objectSent) {
        BookGift subscribeInfo = null;
        try {
            subscribeInfo = new BookGift();
            subscribeInfo.giftId = FileUtil.getLong(objectSent, "sceneId");
            subscribeInfo.gameId = objectSent.has("gameId") ? (int)FileUtil.getLong(objectSent, "gameId") : 0;
            subscribeInfo.title = objectSent.has("name") ? objectSent.getString("name") : "";
            subscribeInfo.summary = objectSent.has("body") ? objectSent.getString("body") : "";
            subscribeInfo.iconUrl = objectSent.has("icon") ? objectSent.getString("icon") : "";
            subscribeInfo.packageName = "";
            if (objectSent.has("subscribeValid")) {
                subscribeInfo.expired = objectSent.getBoolean("subscribeValid") ? 1 : 0;
            }

            // The icon is copied to a local path only when a URL was given, and the path is kept
            // in iconDestPath.
            if (!subscribeInfo.iconUrl.equals("")) {
                subscribeInfo.iconDestPath = AppEnvironmentUtil
                        .copyWebCachedFile(subscribeInfo.iconUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            subscribeInfo = null;
        }
        return subscribeInfo;
    }

    /**
     * Fills param from the unsubscribe reply. On success the local booking record is deleted by
     * its numeric id. A reply whose state has no code leaves param untouched.
     */
    static void handleUnsubscribeGiftResult(JSONObject param, JSONObject objectSent,
                                            JSONObject resultObject) {
        try {
            JSONObject stateObject = resultObject.getJSONObject("state");
            // The id is parsed to a long for the database delete, while the original string is
            // echoed back to the page as sceneId.
            long giftId = FileUtil.getLong(objectSent, "sceneId");
            String sceneId = objectSent.getString("sceneId");
            if (stateObject == null) {
                Logger.error("server retrun , but do not have state object");
                return;
            }
            if (stateObject.has("code")) {
                String code = stateObject.getString("code");
                param.put("code", code);
                if (code.startsWith("200")) {
                    param.put("sceneId", sceneId);
                    param.put("result", true);
                    GiftDataManager.getInstance().deleteRecordById(
                            giftId);
                } else {
                    putFailure(param, sceneId,
                            stateObject.has("msg") ? stateObject.getString("msg") : "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns at once. CancelGiftTask does the work on a background thread.
     */
    public static void unsubscribeGift(final WebView webView, final JSONObject object) {
        ThreadUtil.runInBackground(new CancelGiftTask(object, webView));
    }
    /**
     * Sends sceneId, and userInput as content when present, to the named server method. It returns
     * the reply, or null when objectSent is null or any exception is thrown.
     */
    static JSONObject callGiftServer(WebView webView, JSONObject objectSent,
                                     String methodName) {
        BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
        try {
            JSONObject resultObject = new JSONObject();
            if (objectSent != null) {
                resultObject = new JSONObject();
                JSONObject paramObject = new JSONObject();
                String sceneId = objectSent.getString("sceneId");

                // A method name containing "op.ka.activity.cancel" sends the id under "sceneIds".
                // Every other method uses "sceneId".
                if ((methodName).contains("op.ka.activity.cancel")) {
                    paramObject.put("sceneIds", sceneId);
                } else {
                    paramObject.put("sceneId", sceneId);
                }

                if (objectSent.has("userInput")) {
                    paramObject.put("content", objectSent.getString("userInput"));
                }
                resultObject = ApiClient.postJson(paramObject,
                        application, methodName);
                Logger.verbose("resultObject : " + resultObject);
                return resultObject;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The same as buildRegisterInfo except that isTransfer is 0. fillGiftInfo catches its own
     * errors, so this catch only covers creating the object and the two assignments.
     */
    private static GiftInfo buildGiftInfo(JSONObject objectSent) {
        GiftInfo giftInfo = null;
        try {
            giftInfo = new GiftInfo();
            fillGiftInfo(giftInfo, objectSent);
            giftInfo.isTransfer = 0;
            giftInfo.pickupType = 0;
        } catch (Exception e) {
            e.printStackTrace();
            giftInfo = null;
        }
        return giftInfo;
    }



    /**
     * On a success code, the reply's data is stored as the gift code and passed to deleteGifts,
     * then echoed to the page along with result true. If the reply has no data, the final
     * getJSONObject throws after result has been set, and the exception is caught and printed. If
     * buildGiftInfo returns null, param holds only the code.
     */
    static void handleGetGiftResult(JSONObject param, JSONObject objectSent, JSONObject resultObject) {
        try {
            JSONObject stateObject = resultObject.getJSONObject("state");
            if (stateObject != null) {
                String sceneId = objectSent.getString("sceneId");
                String state = stateObject.getString("code");
                param.put("code", state);
                if (state.startsWith("200")) {
                    GiftInfo giftInfo = buildGiftInfo(objectSent);
                    if (giftInfo != null) {
                        if (resultObject.has("data")) {
                            JSONObject giftCodeJsonObject = resultObject.getJSONObject("data");
                            giftInfo.giftCode = giftCodeJsonObject.toString();
                        } else {
                            Logger.verbose("resultJsonObject have no data");
                        }
                        GiftDataManager.getInstance().deleteGifts(giftInfo);
                        param.put("sceneId", sceneId);
                        param.put("result", true);
                        param.put("data", resultObject.getJSONObject("data"));
                    }
                } else {
                    putFailure(param, sceneId,
                            stateObject.has("msg") ? stateObject.getString("msg") : "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns at once. GetGiftTask does the work on a background thread.
     */
    public static void getGift(final WebView webView, final JSONObject object) {
        ThreadUtil.runInBackground(new GetGiftTask(object, webView));
    }

    /**
     * Builds a gift record with isTransfer set to 1 and pickupType set to 0. The other fields come
     * from fillGiftInfo.
     */
    private static GiftInfo buildRegisterInfo(JSONObject objectSent) {
        GiftInfo giftInfo = null;
        try {
            giftInfo = new GiftInfo();
            fillGiftInfo(giftInfo, objectSent);
            giftInfo.isTransfer = 1;
            giftInfo.pickupType = 0;
        } catch (Exception e) {
            e.printStackTrace();
            giftInfo = null;
        }
        return giftInfo;
    }

    /**
     * Marks param as failed with a fixed message. Unlike putFailure, it ignores any message from
     * the server.
     */
    static void putNetworkError(JSONObject param, String sceneId) {
        try {
            param.put("sceneId", sceneId);
            param.put("result", false);
            param.put("msg", "网络连接失败,请确认后重试");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks param as failed with the given message, which callers pass as "" when the server's
     * state has no msg.
     */
    private static void putFailure(JSONObject param, String sceneId, String msg) {
        try {
            param.put("sceneId", sceneId);
            param.put("result", false);
            param.put("msg", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Follows the same path as handleGetGiftResult but builds the record with isTransfer 1 and
     * does not echo the reply's data to the page.
     */
    static void handleRegisterGiftResult(JSONObject param, JSONObject objectSent,
                                         JSONObject resultObject) {
        try {
            JSONObject stateObject = resultObject.getJSONObject("state");
            if (stateObject == null) {
                Logger.error("registerGift stateObject is null");
            } else {
                String sceneId = objectSent.getString("sceneId");
                String code = stateObject.getString("code");
                param.put("code", code);
                if (code.startsWith("200")) {
                    GiftInfo objectSentriceGetInfo = buildRegisterInfo(objectSent);
                    if (objectSentriceGetInfo != null) {
                        if (resultObject.has("data")) {
                            JSONObject giftCodeJsonObject = resultObject.getJSONObject("data");
                            objectSentriceGetInfo.giftCode = giftCodeJsonObject.toString();
                        } else {
                            Logger.verbose("resultJsonObject have no data");
                        }
                        GiftDataManager.getInstance().deleteGifts(objectSentriceGetInfo);
                        param.put("sceneId", sceneId);
                        param.put("result", true);
                    }
                } else {
                    putFailure(param, sceneId,
                            stateObject.has("msg") ? stateObject.getString("msg") : "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once. RegisterGiftTask does the work on a background thread.
     */
    public static void registerGift(final WebView webView, final JSONObject object) {
        ThreadUtil.runInBackground(new RegisterGiftTask(webView, object));
    }

    /**
     * Copies the fields shared by every gift record. A null giftInfo is skipped. An exception
     * part-way through is printed, not rethrown, so the caller gets an object with only the
     * earlier fields filled in.
     */
    private static void fillGiftInfo(GiftInfo giftInfo, JSONObject objectSent) {
        try {
            if (giftInfo == null) {
                return;
            }

            giftInfo.giftId = FileUtil.getLong(objectSent, "sceneId");
            giftInfo.gameId = objectSent.has("gameId") ? (int)FileUtil.getLong(objectSent, "gameId") : 0;
            giftInfo.title = objectSent.has("name") ? objectSent.getString("name") : "";
            giftInfo.summary = objectSent.has("body") ? objectSent.getString("body") : "";
            giftInfo.iconUrl = objectSent.has("icon") ? objectSent.getString("icon") : "";
            giftInfo.packageName = "";
            // Missing exchange times are stored as 0. Times that are present go through
            // FileUtil.getLong.
            giftInfo.validTimeBegin = objectSent.has("exchangeStarttime") ?
                    FileUtil.getLong(objectSent, "exchangeStarttime") : 0;
            giftInfo.validTimeEnd = objectSent.has("exchangeEndtime") ?
                    FileUtil.getLong(objectSent, "exchangeEndtime") : 0;
            // expired is written only when exchangeValid is present, with true stored as 1.
            // Otherwise it keeps the GiftInfo default.
            if (objectSent.has("exchangeValid")) {
                giftInfo.expired = objectSent.getBoolean("exchangeValid") ? 1 : 0;
            }

            if (!giftInfo.iconUrl.equals("")) {
                giftInfo.iconDestPath = AppEnvironmentUtil.copyWebCachedFile(giftInfo.iconUrl);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets pickupType to 1 and leaves isTransfer at the GiftInfo default.
     */
    private static GiftInfo buildDredgeInfo(JSONObject objectSent) {
        GiftInfo giftInfo = null;
        try {
            giftInfo = new GiftInfo();
            fillGiftInfo(giftInfo, objectSent);
            giftInfo.pickupType = 1;
        } catch (Exception e) {
            e.printStackTrace();
            giftInfo = null;
        }
        return giftInfo;
    }


    /**
     * On success, param gets result true, an empty giftName and the reply's data, or "" when there
     * is none. The local record then goes through updateGift by id, followed by deleteGifts.
     */
    static void handleDredgeGiftResult(JSONObject param, JSONObject objectSent,
                                       JSONObject resultObject) {
        try {

            JSONObject stateObject = resultObject.getJSONObject("state");
            String state = stateObject.getString("code");
            String sceneId = objectSent.getString("sceneId");
            param.put("code", state);
            if (state.startsWith("200")) {

                param.put("sceneId", sceneId);
                param.put("giftName", "");
                param.put("result", true);
                JSONObject dataObj = null;
                if (resultObject.has("data")) {
                    dataObj = resultObject.getJSONObject("data");
                }
                // When dataObj is null this puts an empty string, so the page always finds a data
                // key on success.
                param.put("data", dataObj != null ? resultObject.getJSONObject("data") : "");

                GiftInfo giftInfo = buildDredgeInfo(objectSent);
                if (giftInfo != null) {
                    if (dataObj != null) {
                        JSONObject giftCodeJsonObject = resultObject
                                .getJSONObject("data");
                        giftInfo.giftCode = giftCodeJsonObject.toString();
                    } else {
                        Logger.verbose("resultJsonObject have no data");
                    }
                    GiftDataManager dataManager = GiftDataManager
                            .getInstance();
                    dataManager.updateGift(giftInfo.giftId);
                    dataManager.deleteGifts(giftInfo);

                }

            } else {
                putFailure(param, sceneId,
                        stateObject.has("msg") ? stateObject.getString("msg") : "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns at once. DredgeGiftTask does the work on a background thread.
     */
    public static void dredgeGift(final WebView webView, final JSONObject object) {
        ThreadUtil.runInBackground(new DredgeGiftTask(webView, object));
    }

    /**
     * Like callGiftServer, but it always sends a single sceneId, with no cancel variant and no
     * userInput. It returns null when objectSent is null or the request fails.
     */
    static JSONObject callRegisterServer(WebView webView, JSONObject objectSent,
                                         String methodName) {

        BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
        if (objectSent != null) {
            try {
                JSONObject resultObject = new JSONObject();
                JSONObject paramObject = new JSONObject();
                String sceneId = objectSent.getString("sceneId");
                paramObject.put("sceneId", sceneId);
                resultObject = ApiClient.postJson(paramObject,
                        application, methodName);
                Logger.verbose("Dregitf call server  , Result :"
                        + resultObject);
                return resultObject;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    /**
     * A non-zero storeId is looked up by store id, otherwise the numeric sceneId is used. It
     * returns the stored gift code, or "" when there is no match, no code or an error.
     */
    public static String readGiftInfo(WebView webView, JSONObject objectSent) {
        try {
            Logger.verbose("call readGiftInfo");
            if (objectSent != null) {
                long gitId = FileUtil.getLong(objectSent, "sceneId");
                int storeId = 0;
                if (objectSent.has("storeId")) {
                    storeId = objectSent.getInt("storeId");
                }
                GiftInfo gift = null;
                if (storeId != 0) {
                    gift = BrivoViaClientApplication.getInstance()
                            .getDatabaseManager().getMyGiftDao()
                            .getGift(
                                    storeId);

                } else {
                    gift = BrivoViaClientApplication.getInstance()
                            .getDatabaseManager().getMyGiftDao()
                            .getGiftByGiftId(
                                    gitId);
                }
                return (gift != null && gift.giftCode != null) ? gift.giftCode : "";

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Both url and target are required. A target other than _self, _blank or _system does nothing.
     */
    public static void openWindow(final WebView webView, final JSONObject object) {
        try {
            String url = null;
            String target = null;

            if (object.has("url")) {
                url = object.getString("url");
            }

            if (object.has("target")) {
                target = object.getString("target");
            }

            Logger.verbose("try to openWindow url:" + url + " , target:" + target);
            if (url != null && target != null) {
                // _self loads into the calling view, using safeLoadUrl when the view is a
                // BrowserTab.
                if ("_self".equals(target)) {
                    if (webView instanceof BrowserTab) {
                        ((BrowserTab) webView).safeLoadUrl(url);
                    } else {
                        webView.loadUrl(url);
                    }
                } else if ("_blank".equals(target)) {
                    // _blank opens a web dialog page with the URL, the owning view, optional
                    // options and the callbackId. A missing callbackId throws to the outer catch,
                    // so no page opens.
                    Map<String, Object> argsMap = new HashMap<String, Object>(4);
                    argsMap.put("url", url);
                    argsMap.put("owner", webView);
                    try {
                        argsMap.put("options", object.getJSONObject("options"));
                    } catch (JSONException e) {
                        Logger.info("no options data in open window json!!!");
                    }
                    argsMap.put("callbackId", object.getString("callbackId"));
                    Pair<PageId, Object> msg = new Pair<PageId, Object>(
                            PageId.PAGE_ID_WEB_DIALOG_PAGE, argsMap);
                    BrivoViaClientApplication.getInstance().getEventDispatcher()
                            .post(MessageType.SWITCH_PAGE, msg,
                                    3);
                } else if ("_system".equals(target)) {
                    // _system names one specific browser activity. If that activity is not
                    // present, the error is logged and no other app is tried.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    intent.setClassName("com.android.browser",
                            "com.android.browser.BrowserActivity");
                    try {
                        webView.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.error("openWindow error! :" + e);
                    }
                }
            }
        } catch (JSONException e2) {
            Logger.error("openWindow error! :" + e2);
        }
    }

    /**
     * Forwards the whole object, without the WebView, so the receiver decides which dialog to
     * close.
     */
    public static void closeWindow(WebView webView, final JSONObject object) {
        BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.POP_DIALOG,
                object, 3);
    }

    /**
     * Copies the trimmed data text, using ClipData on API 11 and later and the older text
     * clipboard on earlier versions. A missing data key changes nothing.
     */
    @SuppressLint("NewApi")
    public static void setClipboard(WebView webView, final JSONObject object) {
        try {
            String data = null;
            if (object.has("data")) {
                data = object.getString("data");
            }
            if (data != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboardManager = (ClipboardManager) webView
                            .getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(null, data.trim()));
                    Logger.verbose("setClipboard 11+ :" + data.trim());
                } else {
                    android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) webView
                            .getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(data.trim());
                    Logger.verbose("setClipboard 11- :" + data.trim());
                }
            }
        } catch (JSONException e2) {
            Logger.error("could not get data from webview :" + object + " , " + e2);
        }
    }

    /**
     * Returns clipboard text, or "" when there is no primary clip. On API 11 and later the
     * returned text always comes from coerceToText on the first item, which also turns clips that
     * are not plain text into text.
     */
    @SuppressLint("NewApi")
    public static String getClipboard(WebView webView) {
        String result = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Gets a handle to the clipboard service.
            ClipboardManager clipboardManager = (ClipboardManager) webView
                    .getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager.hasPrimaryClip()) {
                ClipData clipData = clipboardManager.getPrimaryClip();
                ClipData.Item cbItem = clipData.getItemAt(0);
                ClipDescription cbDesc = clipData.getDescription();
                if (cbDesc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    CharSequence cbText = cbItem.getText();
                    if (cbText != null) {
                        Logger.verbose("get from clipboard!!! ");
                        String cbTextString = cbText.toString();
                    }
                }
                result = cbItem.coerceToText(webView.getContext()).toString();

            }
        } else {
            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) webView
                    .getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // On versions before API 11 the text is trimmed, while the newer branch returns it
            // untrimmed.
            result = clipboardManager.getText().toString().trim();
        }

        Logger.verbose("get Clipboard result: " + result);
        return result;
    }

    /**
     * Returns at once. FollowAppTask does the work on a background thread.
     */
    public static void followApp(final WebView webView, final JSONObject object) {
        ThreadUtil.runInBackground(new FollowAppTask(object, webView));
    }

    /**
     * Returns at once. DeleteInterestedGameTask does the work on a background thread.
     */
    public static void unfollowApp(final WebView webView, final JSONObject object) {
        ThreadUtil.runInBackground(new DeleteInterestedGameTask(object, webView));
    }

    /**
     * Returns the followed game ids as a JSON array such as [12,34], or "[]" when none are
     * followed.
     */
    public static String getFollowAppIds(WebView webView) {
        List<Integer> interestedGameIds = InterestGameNotifier.getInstance()
                .getInterestedGameIds();
        JSONArray jsonArray = new JSONArray();
        for (int gameId : interestedGameIds) {
            jsonArray.put(gameId);
        }
        return jsonArray.toString();
    }

    /**
     * Hands the WebView and the whole argument object to DataApi.request.
     */
    public static void DataApi(WebView webView, final JSONObject object) {
        DataApi.request(webView, object);
    }

    /**
     * Needs both key and value. maxAge is given in milliseconds and passed on as whole seconds,
     * truncated. For example, 90000 gives 90 and 999 gives 0. When maxAge is absent it stays 0.
     */
    public static void setCacheString(WebView webView, final JSONObject object) {
        if (object != null) {
            final ExpiringCache configStore = BrivoViaClientApplication
                    .getInstance().getConfigStore();
            try {
                String key = null;
                String value = null;
                long maxAge = 0;
                if (object.has("key")) {
                    key = object.getString("key");
                }
                if (object.has("value")) {
                    value = object.getString("value");
                }
                if (object.has("maxAge")) {
                    maxAge = object.getLong("maxAge");
                }
                if (key != null && value != null) {
                    configStore.put(key, value, (int) (maxAge / 1000));
                }
            } catch (Exception e) {
                Logger.error("setCacheString failed :" + e);
            }
        }
    }

    /**
     * Reads from the same expiring store that setCacheString writes. If clearCache is true, the
     * entry is removed right after it is read. Errors are swallowed, and whatever result held at
     * that point is returned.
     */
    public static String getCacheString(WebView webView, final JSONObject object) {
        String result = "";
        if (object != null) {
            final ExpiringCache configStore = BrivoViaClientApplication
                    .getInstance().getConfigStore();
            try {
                String key = null;
                if (object.has("key")) {
                    key = object.getString("key");
                }
                if (key != null) {
                    result = configStore.get(key);
                    if (object.has("clearCache")) {
                        if (object.getBoolean("clearCache")) {
                            configStore.remove(key);
                        }
                    }
                }

            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Saves the value under a fixed preference key. commit writes it synchronously before
     * returning. Without a value key nothing is written.
     */
    public static void setPageActionStat(final WebView webView, final JSONObject object) {
        if (object.has("value")) {
            try {
                Logger.verbose("setPageActionStat>>>>" + object.getString("value"));
                BrivoViaClientApplication
                        .getInstance()
                        .getPrefs()
                        .edit()
                        .putString(
                                "open_game_detail_page_from_which_page",
                                object.getString("value")).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
