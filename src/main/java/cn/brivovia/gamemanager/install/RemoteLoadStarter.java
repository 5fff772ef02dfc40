/*
 * Posted through ThreadUtil.runOnUiThread by ClientParamManager.refresh; it creates and executes a
 * new LoadClientParamTask and keeps it in the manager's loadTask field.
 */
package cn.brivovia.gamemanager.install;

import cn.brivovia.gamemanager.log.Logger;

class RemoteLoadStarter implements Runnable {
    /**
     * 启动线程，开始从服务器加载数据
     */
    final ClientParamManager manager;

    RemoteLoadStarter(ClientParamManager manager_) {
        this.manager = manager_;
    }

    @Override
    public void run() {
        this.manager.loadTask = new LoadClientParamTask(this.manager);
        this.manager.loadTask.execute();
        Logger.verbose("now start loading client param from server");
    }
}
