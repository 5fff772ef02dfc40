/*
 * Carries a check result to the UI thread: checkNewVersion passes it to ThreadUtil.runOnUiThread,
 * and run hands the flag to the owner's showUpdateStatus.
 */
package cn.brivovia.gamemanager.page.auxiliary;

class UpdateStatusRunnable implements Runnable {
    final boolean hasNewVersion;
    final SlidingMenuController owner;

    UpdateStatusRunnable(SlidingMenuController slidingMenuController, boolean hasNewVersion) {
        owner = slidingMenuController;
        this.hasNewVersion = hasNewVersion;
    }

    @Override
    public void run() {
        owner.showUpdateStatus(hasNewVersion);
    }
}
