/*
 * Subscribes to a gift by posting params to the subscribe endpoint through
 * BrivoViaClientJSBridge.callGiftServer. It fills one reply object from the server result, or
 * marks it as a network error when there is no result. The same reply then goes both to the page
 * callback and to the event dispatcher as GIFT_STATE_CHANGE.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessageType;

import org.json.JSONObject;

/**
 * 订阅礼包
 * <p/>
 * params={"sceneId":"xx", "callbackId":"cb12345"}
 * <p/>
 * 结果回调给页面，同时通知客户端礼包状态变更
 */
final /* package */ class GiftStateTask implements Runnable {

    private final JSONObject params;
    private final WebView webView;

    GiftStateTask(JSONObject params, WebView webView) {
        this.params = params;
        this.webView = webView;
    }

    @Override
    public void run() {
        try {
            JSONObject requestResult = new JSONObject();

            // A missing callbackId throws before any server call, and the task then ends in the
            // catch without a reply.
            String callbackId = params.getString("callbackId");

            JSONObject result = BrivoViaClientJSBridge.callGiftServer(webView, params, "/api/op.ka.activity.subscribe");

            // sceneId is read after the server call, so a missing sceneId aborts the task only
            // after the request has gone out.
            String sceneId = params.getString("sceneId");
            // A null result is treated as a network failure for this sceneId.
            if (result != null) {
                BrivoViaClientJSBridge.handleSubscribeGiftResult(requestResult, params, result);
            } else {
                BrivoViaClientJSBridge.putNetworkError(requestResult, sceneId);
            }

            JsBridgeCalls.sendCallbackObject((BrowserTab) webView, callbackId, requestResult); // 回调

            // 发给客户端
            BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.GIFT_STATE_CHANGE, requestResult, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
