/*
 * Answers the web page with the install or download state of a package, looked up by gameId,
 * package name and version code. run() gets the state string from BrivoViaClientJSBridge. When the
 * state is "4", it adds download progress read from the database before sending the result to the
 * request's callback.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.model.DownloadTask;

import org.json.JSONObject;

/**
 * 获取安装包的状态
 * <p/>
 * params={"pkgName":"com.example.game", "versionCode":221, "callbackId":"cb12345", "gameId":3}
 * <p/>
 * 返回值={"state":"x"}
 * state 为 "4" 时另带下载大小		返回值={"state":"4", "cursize":4, "totalsize":10}
 */
final /* package */ class PackageStateTask implements Runnable {

    private final JSONObject params;
    private final WebView webView;

    PackageStateTask(JSONObject params, WebView webView) {
        this.params = params;
        this.webView = webView;
    }

    @Override
    public void run() {
        final BrivoViaClientApplication ng = BrivoViaClientApplication.getInstance();
        try {
            // All four request fields are required; a missing one throws, and the catch leaves the
            // page without a callback.
            String pkgName = params.getString("pkgName");
            int versionCode = params.getInt("versionCode");
            int gameId = params.getInt("gameId");
            String state = BrivoViaClientJSBridge.getPackageStateImpl(ng, gameId, pkgName, versionCode);

            JSONObject result = new JSONObject();
            result.put("state", state);
            if ("4".equals(state)) {
                DatabaseManager dbHelper = ng.getDatabaseManager();
                DownloadTask task = dbHelper.findDownload(gameId, pkgName);
                // Progress adds the packet download to the main download when a packet download
                // exists: 4 of 10 bytes plus 2 of 5 gives cursize 6 and totalsize 15.
                DownloadTask task2 = dbHelper.findPacketDownload(gameId, pkgName);
                // In state "4", findDownload is expected to return a record; a null here throws,
                // and nothing is sent.
                long cursize = task.downloadedBytes;
                long totalsize = task.fileLength;
                if (task2 != null) {
                    cursize += task2.downloadedBytes;
                    totalsize += task2.fileLength;
                }
                result.put("cursize", cursize);
                result.put("totalsize", totalsize);
            }
            JsBridgeCalls.sendCallbackObject((BrowserTab) webView, params.getString("callbackId"), result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
