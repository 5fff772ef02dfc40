/*
 * Builds a fresh DataApiInvoker for one request, applies its cache time and retry count, and
 * invokes it. DataApi runs it on its worker pool. A new invoker per run matters, because an
 * invoker throws if it is invoked twice.
 */
package cn.brivovia.gamemanager.bridge.dataapi;

import cn.brivovia.game1.browser.BrowserTab;

import org.json.JSONObject;

final /* package */ class ApiRequestTask implements Runnable {

    private final BrowserTab tab;
    private final String url;
    private final JSONObject params;
    private final String callbackId;
    private final long cacheTime;
    private final int retryCount;

    ApiRequestTask(BrowserTab tab, String url, JSONObject params, String callbackId, long cacheTime, int retryCount) {
        this.tab = tab;
        this.url = url;
        this.params = params;
        this.callbackId = callbackId;
        this.cacheTime = cacheTime;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        DataApiInvoker invoker = new DataApiInvoker(tab, url, params, callbackId);
        // Both setters ignore out-of-range values and keep the invoker's defaults.
        invoker.setCacheTime(cacheTime);
        invoker.setRetryCount(retryCount);
        invoker.invoke();
    }

}
