/*
 * Background part of the upgrade check. It creates a fresh HttpGet on the checker, asks ApiClient
 * for upgrade info using the SDK string and this app's version code, and hands the result to the
 * UI thread. A non-empty JSON reply leads to the upgrade dialog; anything else leads to the
 * latest-version dialog. The outcome is then saved as pref_has_new_version and a
 * check-upgrade-time event is posted.
 */
package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.network.ApiClient;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

class UpgradeCheckTask implements Runnable {
    final UpgradeChecker checker;

    UpgradeCheckTask(UpgradeChecker checker) {
        this.checker = checker;
    }

    public void run() {
        try {
            // The request is stored on the checker before the call, so AbortRequestListener can
            // abort it while getUpgradeInfo is running.
            checker.request = new HttpGet();
            PackageManager pm = checker.context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(checker.context.getPackageName(), 0);
            int versionCode = pi.versionCode;

            JSONObject json = ApiClient.getUpgradeInfo(checker.context, Build.VERSION.SDK,
                    versionCode, checker.request);
            // A null or aborted request ends the job with no dialog, no preference write and no
            // event.
            if (checker.request == null || checker.request.isAborted()) return;
            boolean isNew = false;
            // A reply without description or appUrl throws JSONException, which is caught below,
            // so nothing after this point runs.
            if (null != json && json.length() > 0) {
                String description = json.getString("description");
                String appUrl = json.getString("appUrl");
                isNew = true;
                ThreadUtil.runOnUiThread(new ShowUpgradeDialogTask(this, description, appUrl));
            } else {
                ThreadUtil.runOnUiThread(new ShowLatestVersionTask(this));
            }

            // isNew stays false for a null or empty reply.
            checker.context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE).edit()
                    .putBoolean("pref_has_new_version", isNew).commit();
            BrivoViaClientApplication.getInstance().getEventDispatcher()
                    .post(MessageType.SLIDING_MENU_CHECK_UPGRADE_TIME, null, 2);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
