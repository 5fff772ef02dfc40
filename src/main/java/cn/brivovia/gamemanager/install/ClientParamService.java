/*
 * A thin front for ClientParamManager: constructing it starts the background load of cached
 * parameters, and refresh and addListener pass straight through.
 */
package cn.brivovia.gamemanager.install;

import android.content.Context;

/**
 * 从网络读取客户端参数,根据不同参数触发相应操作
 */
public class ClientParamService {
    private ClientParamSource params;

    public ClientParamService(Context context) {
        params = new ClientParamManager(context);
        params.loadLocal();
    }

    /**
     * 尝试刷新数据
     */
    public void refresh() {
        params.refresh();
    }

    /**
     * 添加记录的监听,数据发生变化后调用
     */
    public void addListener(String key, ParamChangeListener listener) {
        params.addListener(key, listener);
    }
}
