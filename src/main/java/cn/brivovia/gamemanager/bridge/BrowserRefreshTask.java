/*
 * Runnable that casts its web view to BrowserTab and calls releaseView on it, so the view must be
 * a BrowserTab.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;

final /* package */ class BrowserRefreshTask implements Runnable {

    private final WebView webView;

    BrowserRefreshTask(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void run() {
        ((BrowserTab) webView).releaseView();
    }

}
