/*
 * Opens each WebView download request as an ACTION_VIEW intent through the forum page's context,
 * ignoring the agent, disposition, MIME type and length it is given.
 */
package cn.brivovia.gamemanager.page;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Downloads started from a forum page are handed to the system (ACTION_VIEW on the file URL).
 */
class WebDownloadListener implements DownloadListener {

    final ForumBrowserPage page;

    WebDownloadListener(ForumBrowserPage browserPage) {
        page = browserPage;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            page.context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, for example when no app can open the URL, is only printed, so the
            // download silently does not start.
            e.printStackTrace();
        }
    }
}
