/*
 * Handles a register-gift JS call in the same order as the other gift tasks: call the register
 * API, fill the result from the reply or a network error keyed by sceneId, answer the JS callback,
 * then post a gift state change event.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.log.Logger;

import org.json.JSONObject;

final class RegisterGiftTask implements Runnable {
	final WebView webView;
	final JSONObject params;

	/**
	 * params must be non-null, otherwise run fails at its first use of it and the exception is
	 * only printed.
	 */
	RegisterGiftTask(WebView webView, JSONObject jsonObject) {
		this.webView = webView;
		this.params = jsonObject;
	}

	public void run() {
		try {
			Logger.verbose("call registerGift");
			JSONObject server = BrivoViaClientJSBridge.callGiftServer(webView,
					this.params, "/api/op.ka.activity.register");

			JSONObject obs = new JSONObject();
			String giftId = this.params.getString("sceneId");
			if (server != null)
				BrivoViaClientJSBridge.handleRegisterGiftResult(obs,
						this.params, server);
			else {
				BrivoViaClientJSBridge.putNetworkError(obs, giftId);
			}
			JsBridgeCalls.sendCallbackObject((BrowserTab) this.webView, this.params
					.getString("callbackId"), obs);
			BrivoViaClientApplication.getInstance()
					.getEventDispatcher()
					.post(MessageType.GIFT_STATE_CHANGE, obs, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
