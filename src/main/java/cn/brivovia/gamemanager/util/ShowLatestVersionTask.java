/*
 * UI-thread step that dismisses the checker's progress dialog and shows the dialog saying the app
 * is up to date.
 */
package cn.brivovia.gamemanager.util;

class ShowLatestVersionTask implements Runnable {

    final UpgradeCheckTask task;

    ShowLatestVersionTask(UpgradeCheckTask task) {
        this.task = task;
    }

    public void run() {
        task.checker.progressDialog.dismissIfShowing();
        task.checker.showLatestVersionDialog();
    }
}
