/*
 * Fetches client parameters on an AsyncTask worker thread, posting the manager's lastCheckTime as
 * lastTime. When state.code starts with "2" and data holds both list and time, it caches the list
 * and the new check time in preferences and applies the list through the manager. onPostExecute
 * clears the manager's loading flag on the UI thread whatever the outcome.
 */
package cn.brivovia.gamemanager.install;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据更新
 */
class LoadClientParamTask extends AsyncTask<Void, Void, Boolean> {
    final ClientParamManager manager;

    LoadClientParamTask(ClientParamManager manager_) {
        this.manager = manager_;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        JSONObject dataJson = new JSONObject();
        JSONObject respond = null;
        try {
            dataJson.put("lastTime", this.manager.lastCheckTime);
            Logger.verbose("request for load client : doInBackground + " + dataJson.toString());
            // This path matches the manager's configPath field; the manager's context is passed to
            // ApiClient.
            respond = ApiClient.postJson(dataJson, this.manager.context, "/api/client.basic.config.list");
            Logger.verbose("result from load client : " + respond);
            String resCode = null;
            if (respond != null) {
                if (respond.has("state")) {
                    JSONObject state = respond.getJSONObject("state");
                    if (state != null) {
                        if (state.has("code")) {
                            resCode = state.getString("code");
                        }
                    }
                }
                // Any code beginning with "2", such as "200", counts as success; a missing state
                // or code leaves resCode null and fails.
                if (resCode != null && resCode.startsWith("2")) {
                    JSONObject dataEle = null;
                    JSONArray dataArray = null;
                    if (respond.has("data")) {
                        dataEle = respond.getJSONObject("data");
                    }
                    if (dataEle != null) {
                        if (dataEle.has("list")) {
                            dataArray = dataEle.getJSONArray("list");
                        }
                        // -1 marks a missing time, so a response with a list but no time is
                        // neither cached nor applied.
                        long time = -1;
                        if (dataEle.has("time")) {
                            time = FileUtil.getLong(dataEle, "time");
                        }
                        if (dataArray != null && time != -1) {
                            // input cache.
                            SharedPreferences sp = BrivoViaClientApplication.getInstance().getPrefs();
                            SharedPreferences.Editor editor = sp.edit();
                            String str = dataArray == null ? "[]" : dataArray.toString();
                            editor.putString("pref_flex_client_param", str);
                            // The server's time becomes the next lastCheckTime, so refresh
                            // measures its two-day interval from it and the next request sends it
                            // back.
                            editor.putLong("pref_check_client_param_last_time", time);
                            editor.commit();
                            // reload
                            this.manager.applyParams(dataArray);
                            // This point is reached only after the commit and applyParams, so the
                            // cache on disk already holds the new list when listeners are called.
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, JSON or network, is logged and reported as false, leaving the cached
            // list and check time unchanged.
            Logger.error("LoadClientParamTask failed :" + e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Cleared for both outcomes so that a later refresh can start a new load.
        this.manager.loading = false;
        if (result == Boolean.TRUE) {

        }
        super.onPostExecute(result);
    }
}
