/*
 * Sends the download service's progress JSON to the page under params' callbackId, or an empty
 * object when the application has no download service.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.service.DownloadService;

import org.json.JSONObject;

/**
 * 获取当前下载信息
 * <p/>
 * params={"callbackId":"cb12345"}
 * <p/>
 * 下载服务不可用时返回空对象 {}
 */
final /* package */ class DownloadInfoTask implements Runnable {

    private final WebView web;
    private final JSONObject params;

    DownloadInfoTask(WebView webView, JSONObject params) {
        web = webView;
        this.params = params;
    }

    @Override
    public void run() {
        DownloadService downloadService = BrivoViaClientApplication.getInstance().getDownloadService();
        try {
            JSONObject download = null;
            if (downloadService != null) {
                download = downloadService.getProgress();
            } else {
                download = new JSONObject("{}");
            }
            // A missing callbackId throws here and is caught below, so the page gets no reply at
            // all in that case.
            JsBridgeCalls.sendCallbackObject((BrowserTab) web, params.getString("callbackId"), download);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
