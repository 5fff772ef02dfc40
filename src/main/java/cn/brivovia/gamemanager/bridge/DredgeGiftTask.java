/*
 * Runs a gift dredge request for a JS call through the register-server path. It builds a result
 * object from the reply, or a network error for the sceneId, then returns it to the JS callback
 * and posts it as a gift state change event.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.log.Logger;

import org.json.JSONObject;

final class DredgeGiftTask implements Runnable {
	final WebView webView;
	final JSONObject params;

	DredgeGiftTask(WebView webView, JSONObject params) {
		this.webView = webView;
		this.params = params;
	}

	public void run() {
		try {
			Logger.verbose("call dredgeGift");
			JSONObject server = BrivoViaClientJSBridge.callRegisterServer(
					this.webView, this.params,
					"/api/op.ka.activity.dredge");

			JSONObject observer = new JSONObject();
			String giftId = this.params.getString("sceneId");
			if (server != null)
				BrivoViaClientJSBridge.handleDredgeGiftResult(observer,
						this.params, server);
			else {
				BrivoViaClientJSBridge.putNetworkError(observer, giftId);
			}
			// The cast needs the WebView to be a BrowserTab; any failure here or earlier is only
			// printed, so neither the callback nor the event is sent.
			JsBridgeCalls.sendCallbackObject((BrowserTab) this.webView, this.params
					.getString("callbackId"), observer);
			BrivoViaClientApplication.getInstance()
					.getEventDispatcher()
					.post(MessageType.GIFT_STATE_CHANGE, observer, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
