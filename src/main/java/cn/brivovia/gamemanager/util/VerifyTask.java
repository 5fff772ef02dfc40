/*
 * Queued job that checks the task's apkPath with UrlVerifier and passes the boolean result to the
 * callback.
 */
package cn.brivovia.gamemanager.util;

import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.install.ResultCallback;

class VerifyTask implements Runnable {
    final AsyncInstaller owner;
    final DownloadTask app;
    final ResultCallback callback;

    VerifyTask(AsyncInstaller owner, DownloadTask app, ResultCallback callback) {
        this.owner = owner;
        this.app = app;
        this.callback = callback;
    }

    public void run() {
        boolean result = false;

        try {
            result = UrlVerifier.verify(this.app.apkPath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block makes sure the callback is called, reporting false if verify
            // threw.
            this.callback.accept(result);
        }

    }
}
