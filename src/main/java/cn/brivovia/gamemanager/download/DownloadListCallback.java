/*
 * Dialog callback that, on confirmation, starts a download for every JSON record in a list and
 * reports each record to a DownloadCallback, while cancelling does nothing.
 */
package cn.brivovia.gamemanager.download;

import java.util.List;

import org.json.JSONObject;

import cn.brivovia.gamemanager.ui.DialogCallback;

final class DownloadListCallback implements DialogCallback {
    final List downlaodList;
    final DownloadCallback callback;

    DownloadListCallback(final List list, final DownloadCallback callback) {
        this.downlaodList = list;
        this.callback = callback;
    }

    @Override
    public void onConfirm() {
        // Every element must be a JSONObject or the cast throws, and an empty list starts nothing.
        for (final Object obj : downlaodList) {
            final JSONObject json = (JSONObject) obj;
            DownloadHelper.startDownloadTask(null, json); // view用于后续执行回调函数
            callback.onTaskParsed(json);
        }
    }

    @Override
    public void onCancel() {
        // nothing
    }
}
