/*
 * A background job started by ClientParamManager.loadLocal. It reads the list cached under
 * "pref_flex_client_param" and hands it to parseAndApply, which fills ClientParamStore and
 * notifies listeners; with nothing cached, the null string leaves the store unchanged.
 */
package cn.brivovia.gamemanager.install;

import android.content.SharedPreferences;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.log.Logger;

class LocalParamLoader implements Runnable {
    /**
     * 启动线程，从客户端存储中读出数据，重新写入
     */
    final ClientParamManager manager;

    LocalParamLoader(ClientParamManager manager_) {
        super();
        this.manager = manager_;
    }

    @Override
    public void run() {
        BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
        SharedPreferences sp = application.getPrefs();
        String json = sp.getString("pref_flex_client_param", null);
        Logger.verbose("initFromLocal preferences str:" + json);
        this.manager.parseAndApply(json);
    }
}
