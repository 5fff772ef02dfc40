/*
 * Queued job that downloads a task's APK from its apkPath into the given file, reporting through
 * the install callback. Afterwards it drops the task's game id from the owner's pendingVerifies
 * map.
 */
package cn.brivovia.gamemanager.util;

import cn.brivovia.gamemanager.model.DownloadTask;

import java.io.File;

class InstallTask implements Runnable {
    final AsyncInstaller owner;
    final DownloadTask app;
    final File file;
    final InstallCallback callback;

    InstallTask(AsyncInstaller owner, DownloadTask app, File file, InstallCallback callback) {
        this.owner = owner;
        this.app = app;
        this.file = file;
        this.callback = callback;
    }

    public void run() {
        FileUtil.download(this.app.apkPath, this.file, this.callback);
        this.owner.pendingVerifies.remove(Integer.valueOf(this.app.gameId));
    }
}
