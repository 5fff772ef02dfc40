/*
 * Intercepts every link the WebView would load and turns it into a SWITCH_PAGE event on the
 * application's event dispatcher, choosing the target page from the pagetype value found in the
 * URL. URLs starting with file are first rewritten through the application's UrlMapping, so the
 * routing tests see the mapped form.
 */
package cn.brivovia.gamemanager.page.auxiliary;

import android.webkit.WebView;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessagePump;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.page.PageId;
import cn.brivovia.gamemanager.mapping.UrlMapping;
import cn.brivovia.gamemanager.webview.BrowserWebViewClient;

public class UrlRouteWebViewClient extends BrowserWebViewClient {

    /**
     * Both collaborators are fetched when the client is constructed, so the application instance
     * must already exist at that point.
     */
    private MessagePump pageRouter = BrivoViaClientApplication.getInstance().getEventDispatcher();
    private UrlMapping urlResolver = BrivoViaClientApplication.getInstance().getUrlMapping();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file")) {
            url = urlResolver.mapUrl(url);
        }
        // The first matching test wins, and contains finds the text anywhere in the URL.
        if (url.contains("pagetype=01")
                || url.contains("pagetype=02")) {
            pageRouter.post(MessageType.SWITCH_PAGE,
                    new Pair(PageId.PAGE_ID_GAME_DETAIL, url),
                    3);
        } else if (url.contains("pagetype=06")) {
            pageRouter.post(MessageType.SWITCH_PAGE,
                    new Pair(PageId.PAGE_ID_GAME_CHANNEL, url),
                    3);
        } else if (url.contains("pagetype=05")) {
            pageRouter.post(MessageType.SWITCH_PAGE,
                    new Pair(PageId.PAGE_ID_CATEGORY_DETAIL, url),
                    3);
        } else if (url.contains("pagetype=08")) {
            pageRouter.post(MessageType.SWITCH_PAGE,
                    new Pair(PageId.PAGE_ID_KEYWORDS_DETAIL, url),
                    3);
        } else if (url.startsWith("http")) {
            pageRouter.post(MessageType.SWITCH_PAGE,
                    new Pair(PageId.PAGE_ID_FORUM, url),
                    3);
        } else if (url.contains("pagetype=03")
                || url.contains("pagetype=04")) {
            pageRouter.post(MessageType.SWITCH_PAGE,
                    new Pair(PageId.PAGE_ID_SPECIAL_DOWNLOAD, url),
                    3);
        } else if (url.contains("pagetype=10")) {
            pageRouter.post(MessageType.SWITCH_PAGE,
                    new Pair(PageId.PAGE_ID_GAME_CALENDAR_PAGE, url),
                    3);
        } else {
            pageRouter.post(MessageType.SWITCH_PAGE,
                    new Pair(PageId.PAGE_ID_SPECIAL, url),
                    3);
        }
        // Returning true stops the WebView from loading the URL itself, so navigation happens only
        // through the posted page switch.
        return true;
    }
}
