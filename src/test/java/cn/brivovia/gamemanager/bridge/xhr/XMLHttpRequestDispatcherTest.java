package cn.brivovia.gamemanager.bridge.xhr;

import static cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridgeTest.awaitScript;
import static cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridgeTest.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.install.InstallManagerTest;

/** A page's XMLHttpRequest object, driven through the "XMLHttpRequest" module of the prompt bridge. */
@RunWith(RobolectricTestRunner.class)
public class XMLHttpRequestDispatcherTest {

    /**
     * The app comes from InstallManagerTest.startedApp, and each test gets a tab of its own.
     */
    private BrivoViaClientApplication app;
    private BrowserTab tab;

    @Rule
    public final ExternalResource store = Screens.store();

    @Before
    public void setUp() throws Exception {
        app = InstallManagerTest.startedApp();
        tab = new BrowserTab(app);
    }

    /** The page's properties of request id after the last XMLHttpRequest.setProperties call. */
    private JSONObject properties(String prefix) throws Exception {
        // Matching on the call text plus a prefix skips setProperties scripts that belong to other
        // ids or to earlier states of the same request.
        String script = awaitScript(tab, "javascript:XMLHttpRequest.setProperties(" + prefix);
        // Cuts the leading call text and the final ")", so
        // "javascript:XMLHttpRequest.setProperties({...})" leaves "{...}" to parse.
        return new JSONObject(script.substring("javascript:XMLHttpRequest.setProperties(".length(), script.length() - 1));
    }

    @Test
    public void getOfALocalTemplateFile() throws Exception {
        app.initialize(); // as the start does before any page: unpacks the templates, reads their URL mapping
        File tpl = new File(app.getHtmlDir(), "tpl/list.tpl");
        tpl.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(tpl);
        out.write("<ul>\n</ul>".getBytes("UTF-8"));
        out.close();

        prompt(tab, "XMLHttpRequest", "open", new JSONObject().put("id", 1).put("method", "GET")
                .put("url", "file:///tpl/list.tpl").put("async", false));
        prompt(tab, "XMLHttpRequest", "send", new JSONObject().put("id", 1));
        JSONObject done = properties("{\"id\":1");
        assertEquals(done.toString(), 200, done.getInt("status"));
        assertEquals(4, done.getInt("readyState"));
        // Ten bytes are written without a final newline, yet the response text is expected to end
        // with one.
        assertEquals("<ul>\n</ul>\n", done.getString("responseText"));
    }

    @Test
    public void getFromTheStore() throws Exception {
        prompt(tab, "XMLHttpRequest", "open", new JSONObject().put("id", 2).put("method", "GET")
                .put("url", "http://127.0.0.1:18080/autocomplete.html?kwd=云之"));
        prompt(tab, "XMLHttpRequest", "send", new JSONObject().put("id", 2));
        // This request is not marked synchronous, so setProperties may be pushed for earlier
        // states first; the prefix waits for the one with readyState 4.
        JSONObject done = properties("{\"id\":2,\"readyState\":4");
        assertEquals(done.toString(), 200, done.getInt("status"));
        assertTrue(done.getString("responseText"), done.getString("responseText").contains("云之王国"));
    }

    @Test
    public void unknownMethodFailsWith405() throws Exception {
        prompt(tab, "XMLHttpRequest", "open", new JSONObject().put("id", 3).put("method", "PUT")
                .put("url", "http://127.0.0.1:18080/autocomplete.html"));
        // The 405 is reported right after open, before any send.
        assertEquals(405, properties("{\"id\":3").getInt("status"));
        // the request object is gone: a later send does nothing
        prompt(tab, "XMLHttpRequest", "send", new JSONObject().put("id", 3));
    }
}
