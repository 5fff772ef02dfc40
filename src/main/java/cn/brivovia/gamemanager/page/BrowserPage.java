/*
 * Wraps one BrowserTab web view as a page and passes page lifecycle and app events on to it. The
 * tab comes either from the layout's R.id.webview or straight from the caller. Package, settings
 * and gift events are relayed into the web content through JsBridgeCalls, while network changes
 * rebuild the tab's user agent. destroyWebViews detaches and destroys the tab, and from then on
 * onNetworkChanged does nothing.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.view.ViewGroup;

import cn.brivovia.game1.R;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

public class BrowserPage extends WebPageBase {
    protected BrowserTab browserTab;

    public BrowserPage(Context context, int resource) {
        this(context, resource, true);
    }

    /**
     * With loadWebView false, browserTab stays null, so a subclass must assign it before
     * onDataSet, onBackPressed or the JsBridgeCalls relays run, because those use it without a
     * null check.
     */
    public BrowserPage(Context context, int resource, boolean loadWebView) {
        super(context, resource);
        if (loadWebView) {
            browserTab = (BrowserTab) findViewById(R.id.webview);
            if (browserTab == null) {
                throw new IllegalStateException("R.id.webview is not defined.");
            }
        }
    }

    public BrowserPage(Context context, BrowserTab tab) {
        super(context, tab);
        browserTab = tab;
    }

    @Override
    public void onDataSet(Object data) {
        // Data must be a URL string: any other non-null type fails the cast with
        // ClassCastException, and null loads nothing.
        if (data != null) {
            browserTab.safeLoadUrl((String) data);
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Returns true only when the tab used the back press to step back in its history, so the
        // caller handles the press itself otherwise.
        if (browserTab.canGoBack()) {
            browserTab.goBack();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onPackageStateChanged(int packageStateCode, String gameName, String packageName) {
        JsBridgeCalls.notifyDownloadState(browserTab, packageStateCode, gameName, packageName);
    }

    @Override
    public void onSettingsChanged(String settingKey) {
        JsBridgeCalls.notifySettingsChanged(browserTab, settingKey);
    }

    @Override
    public void onNetworkChanged(NetworkType newNetworkType) {
        // Guards against network events arriving after the tab was destroyed in destroyWebViews.
        if (browserTab != null && !browserTab.isDestroyed() &&
                browserTab.getSettings() != null) {
            // The agent is rebuilt from the app's base string on every change, so environment
            // details never pile up: base "X" becomes "X; " followed by whatever
            // appendUserAgentInfo adds.
            StringBuilder userAgent = new StringBuilder(app.getUserAgent());
            userAgent.append("; ");
            AppEnvironmentUtil.appendUserAgentInfo(context, userAgent);
            browserTab.getSettings().setUserAgentString(userAgent.toString());
        }
    }

    @Override
    public void destroyWebViews() {
        if (browserTab != null && !browserTab.isDestroyed()) {
            // The view is removed from its parent before it is destroyed, and the isDestroyed
            // check turns a second call into a no-op.
            ViewGroup v = (ViewGroup) browserTab.getParent();
            if (v != null) {
                v.removeView(browserTab);
            }
            browserTab.destroy();
        }
    }

    @Override
    public void onTitleClick() {
        scrollPage(browserTab, false);
    }

    @Override
    public void onGiftStateChanged(String packageName) {
        JsBridgeCalls.notifyGiftOperation(browserTab, packageName);
    }
}
