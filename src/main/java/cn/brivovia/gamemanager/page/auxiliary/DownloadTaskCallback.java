/*
 * Dialog callback for resuming a paused download: on confirm it asks the app's download service to
 * resume the task by game id and package name, and cancel does nothing.
 */
package cn.brivovia.gamemanager.page.auxiliary;

import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.ui.DialogCallback;

class DownloadTaskCallback implements DialogCallback {
    final DownloadTask gameTask;
    final SlideMenuController slideMenu;

    DownloadTaskCallback(SlideMenuController controller, DownloadTask task) {
        slideMenu = controller;
        this.gameTask = task;
    }

    @Override
    public void onConfirm() {
        slideMenu.app.getDownloadService().resumeTask(gameTask.gameId, gameTask.packageName,
                true);
    }

    @Override
    public void onCancel() {
    }
}
