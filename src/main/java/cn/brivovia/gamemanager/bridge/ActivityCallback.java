/*
 * Confirm/cancel handler for a dialog: confirming hands the web view and request params stored at
 * construction to BrivoViaClientJSBridge.resumeDownloadAndNotify, and cancelling does nothing.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanager.ui.DialogCallback;

import org.json.JSONObject;

/**
 * 对话框回调：确认时把当前 webview 和请求参数交给 BrivoViaClientJSBridge 继续处理，取消时不做处理
 */
/* package */ final class ActivityCallback implements DialogCallback {

    private final WebView webView;
    private final JSONObject params;

    ActivityCallback(WebView webView, JSONObject params) {
        this.webView = webView;
        this.params = params;
    }

    @Override
    public void onConfirm() {
        // The same params object passed to the constructor goes on unchanged.
        BrivoViaClientJSBridge.resumeDownloadAndNotify(webView, params);
    }

    @Override
    public void onCancel() {
        // do nothing
    }
}
