/*
 * Background task that sends the collected gift ids under the sceneIds parameter and applies any
 * non-null reply. The callback is posted to the UI thread when there are no gifts, when the reply
 * is null, after a JSONException and after a normal apply, so callers get notified in each of
 * those cases.
 */
package cn.brivovia.gamemanager.install;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.util.ThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

final class SceneSyncTask implements Runnable {

    final BrivoViaClientApplication application;
    final Runnable callback;

    SceneSyncTask(BrivoViaClientApplication application, Runnable callback) {
        this.application = application;
        this.callback = callback;
    }

    @Override
    public void run() {
        String sceneIds = GiftStatusSync.collectSceneIds(application);
        if (sceneIds != null) {
            JSONObject reqParams = new JSONObject();
            JSONObject remoteStatusCollection;
            try {
                reqParams.put("sceneIds", sceneIds);
                remoteStatusCollection = ApiClient.getKaBasicList(reqParams, application);

                if (remoteStatusCollection != null) {
                    GiftStatusSync.applyServerStatus(application, remoteStatusCollection);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ThreadUtil.runOnUiThread(callback);
    }
}
