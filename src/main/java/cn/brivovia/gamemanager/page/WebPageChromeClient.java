/*
 * Chrome client for the forum browser page. It stretches a progress bar across the WebView while a
 * page loads and shortens each received title before putting it in the page header.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.brivovia.gamemanager.webview.WebChromeManager;

class WebPageChromeClient extends WebChromeManager {

    final ForumBrowserPage page;

    /**
     * Captures the leading run of characters before the first space, underscore or hyphen, so
     * "Board_Forum - Site" becomes "Board".
     */
    final private Pattern titlePattern = Pattern.compile("^([^ _-]*)");

    View progressBar;

    public WebPageChromeClient(ForumBrowserPage page, View progressBar) {
        this.page = page;
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            // Width scales with progress: a 720-pixel WebView at 45 percent gives 324 pixels. At
            // 100 the width equals the view's, and a reset task is posted to run after this
            // callback.
            int tabWidth = view.getWidth() * newProgress / 100;
            progressBar.getLayoutParams().width = tabWidth;
            progressBar.requestLayout();

            if (tabWidth == view.getWidth()) {
                view.post(new ProgressResetTask(this));
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (title != null) {
            Matcher matcher = titlePattern.matcher(title);
            if (matcher.find()) {
                page.titleView.setText(matcher.group(1));
            } else {
                page.titleView.setText(title);
            }
        }
    }
}
