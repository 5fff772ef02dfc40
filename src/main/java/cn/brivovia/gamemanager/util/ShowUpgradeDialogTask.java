/*
 * UI-thread step that dismisses the checker's progress dialog and shows the upgrade dialog with
 * the server's description and the APK URL.
 */
package cn.brivovia.gamemanager.util;

class ShowUpgradeDialogTask implements Runnable {

    final UpgradeCheckTask task;
    final String description;
    final String appUrl;

    ShowUpgradeDialogTask(UpgradeCheckTask task, String description, String appUrl) {
        this.task = task;
        this.description = description;
        this.appUrl = appUrl;
    }

    public void run() {
        task.checker.progressDialog.dismissIfShowing();
        task.checker.showUpgradeDialog(description, appUrl);
    }
}
