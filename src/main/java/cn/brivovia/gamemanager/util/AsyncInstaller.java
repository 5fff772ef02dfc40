/*
 * Queues download-install and URL-verify jobs for a DownloadTask onto one SerialExecutor, which is
 * started in the constructor. Each task is recorded by its game id in a concurrent map at the
 * moment it is queued.
 */
package cn.brivovia.gamemanager.util;

import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.install.ResultCallback;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncInstaller {
    private Map pendingInstalls = new ConcurrentHashMap();
    /**
     * Package-visible so that InstallTask can remove its entry after the download call returns.
     */
    Map pendingVerifies = new ConcurrentHashMap();
    private SerialExecutor executor = new SerialExecutor();

    public AsyncInstaller() {
        this.executor.start();
    }

    public void install(DownloadTask app, File file, InstallCallback callback) {
        this.pendingVerifies.put(Integer.valueOf(app.gameId), app);
        this.executor.execute(new InstallTask(this, app, file, callback));
    }

    public void verify(DownloadTask app, ResultCallback callback) {
        this.pendingInstalls.put(Integer.valueOf(app.gameId), app);
        this.executor.execute(new VerifyTask(this, app, callback));
    }
}
