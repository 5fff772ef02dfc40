/*
 * Handles a get-gift JS call. It queries the gift server and turns the reply into a result object,
 * or records a network error for the sceneId when the reply is null. It then answers the page's
 * callback and broadcasts the same object as a gift state change.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.log.Logger;

import org.json.JSONObject;

final class GetGiftTask implements Runnable {
	final JSONObject params;
	final WebView webView;

	GetGiftTask(JSONObject params, WebView webView) {
		this.params = params;
		this.webView = webView;
	}

	public void run() {
		Logger.verbose("call getGift");
		try {
			if (this.params == null) {
				Logger.verbose("jsonObject is null!!");
			} else {
				JSONObject server = BrivoViaClientJSBridge.callGiftServer(
						webView, this.params, "/api/op.ka.activity.get");
				JSONObject params = new JSONObject();
				// sceneId is read after the server call, so a missing key throws here, discards
				// the reply and skips both the callback and the event.
				String gift = this.params.getString("sceneId");
				if (server != null)
					BrivoViaClientJSBridge.handleGetGiftResult(params,
							this.params, server);
				else {
					BrivoViaClientJSBridge.putNetworkError(params, gift);
				}
				JsBridgeCalls.sendCallbackObject((BrowserTab) webView, this.params
						.getString("callbackId"), params);
				BrivoViaClientApplication.getInstance()
						.getEventDispatcher()
						.post(MessageType.GIFT_STATE_CHANGE,
								params, 3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
