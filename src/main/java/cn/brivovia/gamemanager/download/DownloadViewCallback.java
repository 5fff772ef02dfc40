/*
 * Dialog callback that starts one download for a stored JSON record, passing the stored WebView
 * along, only when the user confirms.
 */
package cn.brivovia.gamemanager.download;

import android.webkit.WebView;

import org.json.JSONObject;

import cn.brivovia.gamemanager.ui.DialogCallback;

final class DownloadViewCallback implements DialogCallback {
    final WebView view;
    final JSONObject jsonObject;

    DownloadViewCallback(WebView web, JSONObject json) {
        this.view = web;
        this.jsonObject = json;
    }

    @Override
    public void onConfirm() {
        // Unlike the list variant, no DownloadCallback is notified here.
        DownloadHelper.startDownloadTask(view, jsonObject); // view用于后续执行回调函数
    }

    @Override
    public void onCancel() {
        // nothing
    }
}
