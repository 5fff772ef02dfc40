/*
 * Drives the native bridge the way a page does. Each test builds the JSON call a page would pass
 * to prompt() and hands it straight to WebChromeManager.onJsPrompt. It then checks the synchronous
 * string result, the application's state afterwards, or the callback script the tab loads later.
 * Callbacks run on the main looper, so awaitScript idles it until the expected javascript: URL
 * appears. The setup starts the application through InstallManagerTest.startedApp and opens a
 * fresh BrowserTab for every test.
 */
package cn.brivovia.gamemanager.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.install.InstallManagerTest;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.model.BookGift;
import cn.brivovia.gamemanager.gift.GiftDataManager;
import cn.brivovia.gamemanager.webview.WebChromeManager;

/** Pages call native code through prompt(): each group of calls, from the JSON a page sends. */
@RunWith(RobolectricTestRunner.class)
public class BrivoViaClientJSBridgeTest {

    /**
     * Started once per test. Its database, preferences and HTML directory are what the bridge
     * calls read and write.
     */
    private BrivoViaClientApplication app;
    /**
     * Passed as the WebView to every prompt, so the callback scripts are loaded into this tab.
     */
    private BrowserTab tab;

    /**
     * JUnit runs this resource's before and after steps around every test in the class.
     */
    @Rule
    public final ExternalResource store = Screens.store();

    @Before
    public void setUp() throws Exception {
        app = InstallManagerTest.startedApp();
        tab = new BrowserTab(app);
    }

    /** What a page's JSBridge.callNative(clz, method, args) hands to prompt(). */
    public static String prompt(WebView view, String clz, String method, JSONObject args) throws Exception {
        // The call object has the form {"clz":…,"method":…,"args":{…}}. A callbackId inside args
        // asks for a later onCallback script.
        JSONObject call = new JSONObject().put("clz", clz).put("method", method);
        // With null args the key is left out altogether, not written as a JSON null.
        if (args != null) {
            call.put("args", args);
        }
        // The receiver does nothing; only the string stored in the result is needed.
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) {
            }
        });
        // The JSON text travels as the prompt message. The page URL and default value are fixed,
        // since the handler gets all it needs from the message.
        WebChromeManager.getInstance().onJsPrompt(view, "file:///index.html", call.toString(), "", result);
        // This is the value a page's prompt() would return, such as the session string or file
        // contents the synchronous calls give back.
        return result.getStringResult();
    }

    /** Runs main-thread work until the tab loads a script starting with prefix (10 s at most). */
    public static String awaitScript(WebView view, String prefix) {
        // 200 rounds with a 50 ms sleep each is the 10-second limit.
        for (int i = 0; i < 200; i++) {
            // Running the main looper's pending tasks is what lets a queued loadUrl of a callback
            // script happen.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the most recent load is seen. If a later script replaces the wanted one before
            // this check, the wait runs out.
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && url.startsWith(prefix)) {
                return url;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the failure below.
                break;
            }
        }
        throw new AssertionError("no script " + prefix + ", last: " + shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void downloadAppQueuesADownloadRecord() throws Exception {
        // The download is queued with the network set to Wi-Fi and external storage reported as
        // mounted.
        app.setNetworkType(NetworkType.WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JSONObject game = new JSONObject().put("gameId", 1001).put("packageName", "cn.example.starminer")
                .put("gameName", "星际矿工").put("versionName", "1.0").put("versionCode", 1)
                .put("downUrl", "http://127.0.0.1:18080/files/apk/cn.example.starminer.apk")
                .put("logoImagePath", "http://127.0.0.1:18080/files/icon/1001.png").put("fileSize", 1024)
                .put("gameType", 0).put("category", "休闲");
        // The game's fields go under "jsonObj", next to the callbackId.
        prompt(tab, "BrivoViaClient", "downloadApp", new JSONObject().put("jsonObj", game).put("callbackId", "cb1"));

        // The record is looked up by the same game id and package name that were sent.
        assertNotNull(app.getDatabaseManager().findDownload(1001, "cn.example.starminer"));
        // A successful queueing calls back with the id alone and no second argument.
        assertEquals("javascript:JSBridge.onCallback(\"cb1\")", awaitScript(tab, "javascript:JSBridge.onCallback("));
    }

    @Test
    public void getGiftStoresTheCodeTheStoreHandsOut() throws Exception {
        prompt(tab, "BrivoViaClient", "getGift", new JSONObject().put("sceneId", "5001").put("gameId", 1002)
                .put("name", "云之王国新手礼包").put("body", "金币x1000").put("callbackId", "cb2"));
        String script = awaitScript(tab, "javascript:JSBridge.onCallback(\"cb2\",");
        // The callback's JSON argument carries "result":true when the claim succeeded.
        assertTrue(script, script.contains("\"result\":true"));

        // Without a callbackId, readGiftInfo returns the stored code directly. It is looked up by
        // the same sceneId, "5001".
        String code = prompt(tab, "BrivoViaClient", "readGiftInfo", new JSONObject().put("sceneId", "5001"));
        assertTrue(code, code.contains("CK-NEW-"));
    }

    @Test
    public void subscribeGiftKeepsTheBookedGift() throws Exception {
        // subscribeValid true books the gift instead of claiming it.
        prompt(tab, "BrivoViaClient", "subscribeGift", new JSONObject().put("sceneId", "5002").put("gameId", 1002)
                .put("name", "云之王国公测礼包").put("body", "钻石x200").put("subscribeValid", true).put("callbackId", "cb3"));
        awaitScript(tab, "javascript:JSBridge.onCallback(\"cb3\",");

        BookGift booked = null;
        // Looks for the booked gift by its id, 5002, the numeric form of the sceneId string. If
        // several match, the last one is kept.
        for (Object o : GiftDataManager.getInstance().getGiftList()) {
            if (((BookGift) o).giftId == 5002) {
                booked = (BookGift) o;
            }
        }
        assertNotNull(booked);
        assertEquals("云之王国公测礼包", booked.title);
        assertEquals("钻石x200", booked.summary);
        // The booking time must lie in the future.
        assertTrue(booked.getGiftTime > System.currentTimeMillis());
    }

    @Test
    public void unsubscribeGiftCancelsTheBooking() throws Exception {
        prompt(tab, "BrivoViaClient", "subscribeGift", new JSONObject().put("sceneId", "5002").put("gameId", 1002)
                .put("name", "云之王国公测礼包").put("subscribeValid", true).put("callbackId", "cb5"));
        awaitScript(tab, "javascript:JSBridge.onCallback(\"cb5\",");
        // The size of exactly 1 assumes the gift list starts empty in each test.
        assertEquals(1, GiftDataManager.getInstance().getGiftList().size());

        prompt(tab, "BrivoViaClient", "unsubscribeGift", new JSONObject().put("sceneId", "5002").put("callbackId", "cb6"));
        String script = awaitScript(tab, "javascript:JSBridge.onCallback(\"cb6\",");
        assertTrue(script, script.contains("\"result\":true"));
        assertEquals(0, GiftDataManager.getInstance().getGiftList().size());
    }

    @Test
    public void storageCallsKeepStringsAndReadTemplates() throws Exception {
        // The value holds an apostrophe, a newline and double quotes, to test escaping both ways.
        prompt(tab, "BrivoViaClient", "setSessionString", new JSONObject().put("key", "k").put("value", "it's\n\"ok\""));
        // The synchronous return hands back the raw string, with nothing escaped.
        assertEquals("it's\n\"ok\"", prompt(tab, "BrivoViaClient", "getSessionString", new JSONObject().put("key", "k")));
        // the value goes back as one JS string literal, quotes and line breaks escaped
        prompt(tab, "BrivoViaClient", "getSessionString", new JSONObject().put("key", "k").put("callbackId", "cb4"));
        // In Java source the expected script is javascript:JSBridge.onCallback("cb4",
        // "it's\n\"ok\""). The apostrophe is left alone, while the newline and quotes are escaped.
        assertEquals("javascript:JSBridge.onCallback(\"cb4\", \"it's\\n\\\"ok\\\"\")",
                awaitScript(tab, "javascript:JSBridge.onCallback(\"cb4\""));

        // maxAge 60000 keeps the entry well within its lifetime for the reads below.
        prompt(tab, "BrivoViaClient", "setCacheString", new JSONObject().put("key", "c").put("value", "v1").put("maxAge", 60000));
        // clearCache true returns the value and then drops it.
        assertEquals("v1", prompt(tab, "BrivoViaClient", "getCacheString", new JSONObject().put("key", "c").put("clearCache", true)));
        // So the next read of the same key finds nothing and gets the empty string.
        assertEquals("", prompt(tab, "BrivoViaClient", "getCacheString", new JSONObject().put("key", "c")));

        // Relative paths in readFileSync are resolved against the application's HTML directory.
        File tpl = new File(app.getHtmlDir(), "target/target.tpl");
        tpl.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(tpl);
        out.write("<li>{name}</li>".getBytes("UTF-8"));
        out.close();
        assertEquals("<li>{name}</li>", prompt(tab, "BrivoViaClient", "readFileSync",
                new JSONObject().put("path", "target/target.tpl").put("encoding", "UTF-8")));
        // A path that climbs out of the HTML directory with ".." yields an empty string instead of
        // the file's contents.
        assertEquals("", prompt(tab, "BrivoViaClient", "readFileSync",
                new JSONObject().put("path", "../shared_prefs/BrivoViaClient.xml").put("encoding", "UTF-8")));
    }

    @Test
    public void dataApiPostsToTheGivenUrlAndCallsBack() throws Exception {
        // DataApi sends the "data" object to the URL it is given and passes the reply to the
        // callback.
        prompt(tab, "BrivoViaClient", "DataApi", new JSONObject()
                .put("url", "http://127.0.0.1:18080/api/op.ka.basic.listByKaIds")
                .put("data", new JSONObject().put("sceneIds", "5001")).put("callbackId", "cb5"));
        String script = awaitScript(tab, "javascript:JSBridge.onCallback(\"cb5\",");
        // The reply is keyed by sceneId, so a successful listing contains "5001":{.
        assertTrue(script, script.contains("\"5001\":{"));
    }
}
