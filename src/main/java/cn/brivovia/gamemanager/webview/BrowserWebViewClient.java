/*
 * WebView client shared by the browser tabs through a lazily created single instance, capturing
 * the application and its image cache at construction. Every navigation is handed back to the
 * tab's own safeLoadUrl, and local file resources that carry a query string and look like images
 * are passed to the cache together with the tab that requested them.
 */
package cn.brivovia.gamemanager.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.install.ImageCache;

public class BrowserWebViewClient extends WebViewClient {
    private static BrowserWebViewClient instance;

    private BrivoViaClientApplication app;
    private ImageCache resourceCache;

    public static BrowserWebViewClient getInstance() {
        if (instance == null) {
            instance = new BrowserWebViewClient();
        }
        return instance;
    }

    protected BrowserWebViewClient() {
        app = BrivoViaClientApplication.getInstance();
        // The status holder is typed as an ImageCache here and is kept for image requests in
        // onLoadResource.
        resourceCache = app.getStatusHolder();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ((BrowserTab) view).safeLoadUrl(url);
        // Returning true means the WebView does not load the URL itself, so the tab's safeLoadUrl
        // is the only path that loads it.
        return true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (!"".equals(url) && url.startsWith("file") && url.indexOf('?') != -1) {
            String temp = url.toLowerCase(); // 先转成小写，方便判断
            // The extension text may appear anywhere in the URL, including the query string.
            if (temp.contains("png") || temp.contains("jpg") || temp.contains("jpeg") || temp.contains("gif")) {
                resourceCache.loadImage(url, (BrowserTab) view);
            }
        }
    }
}
