/*
 * WebView client for the forum browser page. It sends every navigation through the page's tab with
 * the stored headers, and keeps the toolbar, bookmark box and loading state in step with page
 * loads.
 */
package cn.brivovia.gamemanager.page;

import android.graphics.Bitmap;
import android.webkit.WebView;

import cn.brivovia.gamemanager.webview.BrowserWebViewClient;

class WebPageClient extends BrowserWebViewClient {

    final ForumBrowserPage page;

    WebPageClient(ForumBrowserPage browserPage) {
        page = browserPage;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returns true in every case, so the WebView never loads on its own. A request for the URL
        // loaded last goes back instead of loading again.
        if (page.pendingUrl != null && url != null && url.equals(page.pendingUrl)) {
            page.browserTab.goBack();
        } else {
            page.browserTab.safeLoadUrlWithHeaders(url, page.pageParams);
            page.pendingUrl = url;
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // History is cleared only on the first finished load, so the back button cannot go back
        // past the first page.
        if (!page.pageClosed) {
            page.pageClosed = true;
            view.clearHistory();
        }
        if (page.browserTab.canGoBack()) {
            page.backButton.setEnabled(true);
        } else {
            page.backButton.setEnabled(false);
        }
        if (page.browserTab.canGoForward()) {
            page.forwardButton.setEnabled(true);
        } else {
            page.forwardButton.setEnabled(false);
        }
        page.setLoading(false);
        page.bookmarkCheckBox.setEnabled(true);
        if (page.bookmarkManager.hasBookmark(url)) {
            page.bookmarkCheckBox.setChecked(true);
        } else {
            page.bookmarkCheckBox.setChecked(false);
        }

        // Headers from the previous load are cleared, and the next navigation sends the finished
        // page's original URL as Referer.
        page.pageParams.clear();
        String refer = view.getOriginalUrl();
        if (refer != null) {
            page.pageParams.put("Referer", refer);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        page.setLoading(true);
        // Bookmarking stays disabled while a page loads; onPageFinished enables it again with the
        // right checked state.
        page.bookmarkCheckBox.setEnabled(false);
    }
}
