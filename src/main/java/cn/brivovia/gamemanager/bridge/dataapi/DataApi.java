/*
 * Checks a page's data request and queues it on a shared pool of three threads. A request without
 * params or callbackId is only logged, because there is no callback to answer. A missing url is
 * reported back as error 4000005. The optional "cache" (milliseconds) and "retry" values default
 * to 0.
 */
package cn.brivovia.gamemanager.bridge.dataapi;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个类的主要作用是把向服务器发起的请求都转到此类的request函数来调用
 * 再用一个代理类来执行
 */
public class DataApi {

    /**
     * At most three requests run at once; further ones wait in the pool's unbounded queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    public static void request(WebView webView, JSONObject params) {
        if (null == params || !params.has("callbackId")) {
            Logger.error("DataApi request param or callbackId error");
            return;
        }
        try {
            String callbackId = params.getString("callbackId");
            if (!params.has("url")) {
                DataApiUtils.sendErrorCode((BrowserTab) webView, callbackId, 4000005, "request url should not be null");
                return;
            }
            String url = params.getString("url");
            long cacheTime = params.optLong("cache", 0);
            int retryCount = params.optInt("retry", 0);

            BrowserTab browserTab = (BrowserTab) webView;

            // The whole params object goes on; the invoker removes callbackId, url and cache
            // before sending.
            executor.execute(new ApiRequestTask(browserTab, url, params, callbackId, cacheTime, retryCount));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
