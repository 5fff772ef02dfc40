/*
 * Runs a gift cancel request for a JS call. It posts the params to the cancel API and fills a
 * result object from the reply, or with a network error keyed by sceneId when the reply is null.
 * It then sends that object to the page's JS callback and broadcasts the same object as a gift
 * state change.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.log.Logger;

import org.json.JSONObject;

final class CancelGiftTask implements Runnable {
	final JSONObject params;
	final WebView webView;

	CancelGiftTask(JSONObject params, WebView webView) {
		this.params = params;
		this.webView = webView;
	}

	public void run() {
		Logger.verbose("call unsubscribeGift");
		JSONObject response;
		try {
			if (params != null) {
				JSONObject observer = new JSONObject();
				// The callback id is read before the server call, so a missing callbackId ends the
				// task in the catch with no request made.
				String cb = this.params.getString("callbackId");
				response = BrivoViaClientJSBridge.callGiftServer(webView,
						params, "/api/op.ka.activity.cancel");
				String giftId = this.params.getString("sceneId");
				if (response != null)
					BrivoViaClientJSBridge.handleUnsubscribeGiftResult(
							observer, params, response);
				else {
					BrivoViaClientJSBridge.putNetworkError(observer, giftId);
				}
				JsBridgeCalls.sendCallbackObject((BrowserTab) this.webView, cb, observer);
				BrivoViaClientApplication.getInstance()
						.getEventDispatcher()
						.post(MessageType.GIFT_STATE_CHANGE,
								observer, 3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
