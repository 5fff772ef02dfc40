package cn.brivovia.gamemanager.util;

import android.content.Context;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.page.PageId;

import java.io.File;

/**
 * Where the local template pages live, and the page switches that open search and game detail.
 */
public class PathUtil {

    /**
     * "file://" plus the unpacked template directory (files/html), without a trailing slash.
     */
    public static String getBaseUrl(Context context) {
        // Callers append paths that start with '/', so the directory must not end with one.
        return "file://" + BrivoViaClientApplication.getInstance().getHtmlDir();
    }

    /**
     * Opens the search page with an empty keyword.
     */
    public static void openSearch() {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        app.getEventDispatcher().post(MessageType.SWITCH_PAGE,
                new Pair(PageId.PAGE_ID_SEARCH_VIEW, getBaseUrl(app) + "/srhout.html?kwds="), 3);
    }

    /**
     * Opens the result page for the keyword; the page builds the result URL from it.
     */
    public static void openSearchResult(Context context, String keyword) {
        // Unlike the other page switches, this Pair carries the raw keyword rather than a URL, and
        // nothing is encoded here.
        BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.SWITCH_PAGE,
                new Pair(PageId.PAGE_ID_SEARCH_RESULT, keyword), 3);
    }

    public static void openGameDetail(int gameId) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        // The id goes into the query as plain digits, e.g. 42 gives .../sipgamedetail.html?gid=42.
        app.getEventDispatcher().post(MessageType.SWITCH_PAGE,
                new Pair(PageId.PAGE_ID_GAME_DETAIL, getBaseUrl(app) + "/cdetaillink/sipgamedetail.html?gid=" + gameId), 3);
    }

    /**
     * Deletes the cached web images in the background.
     */
    public static void clearCache() {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        // The directory is resolved on the calling thread; only the delete runs in the background,
        // and this call returns before it ends.
        final File dir = AppEnvironmentUtil.getWebImagesDir(app);
        ThreadUtil.runInBackground(new Runnable() {
            public void run() {
                FileUtil.clearDirectory(dir, false);
            }
        });
    }
}
