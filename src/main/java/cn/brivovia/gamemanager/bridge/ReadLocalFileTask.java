/*
 * Reads a text file whose path is given relative to the application's HTML directory and sends its
 * contents to the page under the given callback id. The joined path is canonicalized and must lie
 * inside the HTML directory. A path outside it ends the task silently. JSON or I/O errors are
 * printed and also leave the page without a reply.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.bridge.cache.FileCache;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读取本机文件
 * <p/>
 * params={"path":"target/target.tpl", "callbackId":"cb12345", "encoding":"UTF-8"}
 * <p/>
 * 返回值为文件内容，其中的单引号已转义
 */
final /* package */ class ReadLocalFileTask implements Runnable {

    private final JSONObject params;
    private final WebView webView;

    ReadLocalFileTask(JSONObject params, WebView webView) {
        this.params = params;
        this.webView = webView;
    }

    @Override
    public void run() {
        try {
            // 网页端传过来的是相对路径，然后把它处理成绝对路径
            String htmlDir = BrivoViaClientApplication.getInstance().getHtmlDir();
            String path = htmlDir + "/" + params.getString("path");
            // Rejects paths such as "../x" that resolve outside the HTML directory; no reply is
            // sent for them.
            if (!isWithinDir(htmlDir, path)) {
                return;
            }
            String ret = FileCache.readText(path, params.getString("encoding"));
            JsBridgeCalls.sendCallbackString((BrowserTab) webView, params.getString("callbackId"), ret);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. Example: base
     * "/d/html" and path "/d/html/../x" give "/d/x", which fails the test. The trailing separator
     * on the prefix keeps "/d/html2/a" from matching base "/d/html".
     */
    private static boolean isWithinDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

}
