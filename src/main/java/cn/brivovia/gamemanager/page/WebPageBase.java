/*
 * Base for web-backed pages that turns bus messages into calls on a small set of hooks. Both
 * constructors register the page for download, install, network, settings, activity-finish,
 * touch-scroll, gift and lottery messages. onMessage unpacks each message's data and extra fields
 * and calls the matching abstract or empty hook. Package events are reduced to
 * onPackageStateChanged with a game id, a package name and a state string such as "0", "1", "5" or
 * "7". A scroll-to-top helper is also provided, and its animated form is throttled by a timer.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.CountDownTimer;
import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.network.NetworkType;

import org.json.JSONObject;

/**
 * WEB页面的基类，用于填充各种事件处理实现
 */
public abstract class WebPageBase extends BasePage implements MessageListener {

    public WebPageBase(Context context, int layoutRes) {
        super(context, layoutRes);

        registerEvents();
    }

    public WebPageBase(Context context, WebView webView) {
        super(context, webView);

        registerEvents();
    }

    /**
     * 下载状态改变
     *
     * @param gameId 游戏ID
     * @param pkgName
     * @param state 0 = 未安装
     * 1 = 已经安装
     * 5 = 更新完成未安装
     * 7 = 等待安装或正在安装
     */
    public abstract void onPackageStateChanged(final int gameId, final String pkgName, final String state);

    public abstract void onNetworkChanged(final NetworkType networkState);
    public abstract void onSettingsChanged(final String setting);
    public abstract void destroyWebViews();

    /**
     * scrollPage starts a new animation only while this is null; AutoCancelTimer is given this
     * page when created.
     */
    CountDownTimer countDownTimer;

    /**
     * 滚动页面到顶部
     *
     * @param wv         BrowserTab
     * @param isAnimated 是否使用动画效果
     */
    protected void scrollPage(final BrowserTab wv, boolean isAnimated) {
        // Any Exception from the stat, the script or the scroll is caught and dropped, so this
        // helper does not throw one to its caller.
        try {
            app.getStatsReporter().addStat("btn_top```");
            if (isAnimated) {
                if(countDownTimer == null) { // 计时器存在期间不重复执行滚动动画
                    // The jQuery animation runs inside the page over 700 ms, and a 2000 ms timer
                    // with 1000 ms ticks is started alongside it.
                    JsBridgeCalls.executeScript(wv, "$('html,body').animate({scrollTop:0},700);", false);

                    countDownTimer = new AutoCancelTimer(this, 2000L, 1000L);
                    countDownTimer.start();
                }
            } else { // 非动画版
                // Without animation the view is scrolled directly and no script is run.
                wv.scrollTo(0, 0);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Called from both constructors, so every subclass instance is listening from the moment it is
     * built.
     */
    private void registerEvents() {

        eventBus.register(MessageType.WEBVIEW_EVENT_SET_ENABLE_TOUCH_SCROLL_FOR_WEBVIEW, this);

        // 注册下载物品状态改变事件
        eventBus.register(MessageType.DOWNLOAD_STATES_CHANGE, this);

        eventBus.register(MessageType.PACKAGE_INSTALLED, this);
        eventBus.register(MessageType.PACKAGE_UNINSTALLED, this);
        eventBus.register(MessageType.PACKAGE_START_SILENT_INSTALL, this); // 静默安装中
        eventBus.register(MessageType.PACKAGE_START_EXTRACTING_DATA_PACKAGE, this); // 正在解压
        eventBus.register(MessageType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, this); // 清除安装状态

        eventBus.register(MessageType.GAME_ID_FOR_INSTALLED_GAMES_LOADED, this);
        eventBus.register(MessageType.SETTINGS_CHANGED, this);
        eventBus.register(MessageType.NETWORK_STATE_CHANGED, this);

        // 监听主Activity结束事件
        eventBus.register(MessageType.MAIN_ACTIVITY_FINISHED, this);

        // 监听游戏礼包状态改变事件
        eventBus.register(MessageType.GIFT_STATE_CHANGE, this);
        eventBus.register(MessageType.LOTTERY_STATE, this);
    }

    /**
     * Empty default hooks, overridden only by subclasses that react to touch-scroll or gift
     * messages.
     */
    public void onTouchScrollChanged(boolean isDesktopVersion, WebView webView) {}

    public void onGiftStateChanged(String json) {}

    @Override
    public void onMessage(final PooledMessage message) {
        final String pkgState;
        final DownloadTask downloadTask;
        final InstalledPackage installedPackage;
        final PackageInfo packageInfo;

        switch (message.type) {
            case WEBVIEW_EVENT_SET_ENABLE_TOUCH_SCROLL_FOR_WEBVIEW: {
                // The boolean in data is inverted before it is passed as isDesktopVersion, and
                // extra carries the WebView.
                onTouchScrollChanged(!(Boolean) message.data, (WebView) message.extra);
                break;
            }
            case DOWNLOAD_STATES_CHANGE: {
                // 下载状态改变
                Pair pair = (Pair) message.data; // first => 状态改变的DownloadTask, second => state

                downloadTask = (DownloadTask) pair.first;
                pkgState = (String) pair.second;

                // The state string is forwarded as given, unlike the install cases below, which
                // supply fixed codes.
                onPackageStateChanged(downloadTask.gameId, downloadTask.packageName, pkgState);
                break;
            }
            case NETWORK_STATE_CHANGED: {
                onNetworkChanged((NetworkType) message.data);
                break;
            }
            case PACKAGE_INSTALLED: {
                // Installed packages arrive as the first element of a Pair; a rank of -1 is
                // skipped, otherwise rank is passed as the game id with state "1".
                installedPackage = (InstalledPackage) ((Pair) message.data).first;

                if (installedPackage.rank != -1) {
                    onPackageStateChanged(installedPackage.rank, installedPackage.packageInfo.packageName, "1");
                }
                break;
            }
            case GAME_ID_FOR_INSTALLED_GAMES_LOADED: {
                final Pair pair = ((Pair) message.data);
                final int gameId = (Integer) pair.first;
                final String pkgNameOld = (String) pair.second;

                // The loaded game id is reported as installed, state "1", for the package name
                // carried in the pair.
                onPackageStateChanged(gameId, pkgNameOld, "1");
                break;
            }
            case PACKAGE_UNINSTALLED: {
                // Unlike PACKAGE_INSTALLED, data here is the InstalledPackage itself, not a Pair.
                installedPackage = (InstalledPackage) message.data;
                if (installedPackage.rank != -1) {
                    packageInfo = installedPackage.packageInfo;

                    if (app.getDatabaseManager().findDownload(installedPackage.rank, packageInfo.packageName) != null) { // 如果能从可更新的软件中找到已卸载的软件，状态置为5
                        onPackageStateChanged(installedPackage.rank, packageInfo.packageName, "5");
                    } else {
                        onPackageStateChanged(installedPackage.rank, packageInfo.packageName, "0");
                    }
                }
                break;
            }
            case PACKAGE_START_EXTRACTING_DATA_PACKAGE:
            case PACKAGE_START_SILENT_INSTALL:
                // Silent install and data extraction share this block and both report state "7".
                downloadTask = (DownloadTask) message.data;
                onPackageStateChanged(downloadTask.gameId, downloadTask.packageName, "7");
                break;
            case PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE: {
                downloadTask = (DownloadTask) message.data;
                // Clearing the installing or extracting flag reports state "5", the same code used
                // for an uninstalled package that still has a download record.
                onPackageStateChanged(downloadTask.gameId, downloadTask.packageName, "5");
                break;
            }
            case SETTINGS_CHANGED: {
                onSettingsChanged((String) message.data);
                break;
            }
            case MAIN_ACTIVITY_FINISHED: {
                // The main activity finishing is the signal for subclasses to release their web
                // views.
                destroyWebViews();
                break;
            }
            case LOTTERY_STATE:
            case GIFT_STATE_CHANGE: {
                final String giftInfo;

                // Gift and lottery messages share one hook; a null payload becomes the empty JSON
                // object "{}" so the hook always receives a JSON string.
                if (message.data == null) {
                    giftInfo = "{}";
                } else {
                    final JSONObject jsonObject = (JSONObject) message.data;

                    giftInfo = jsonObject.toString();
                }

                onGiftStateChanged(giftInfo);
                break;
            }
            default:
                break;
        }
    }

}
