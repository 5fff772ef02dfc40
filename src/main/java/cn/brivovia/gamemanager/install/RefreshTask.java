/*
 * A background job that asks the application to recheck the SD card size.
 */
package cn.brivovia.gamemanager.install;

class RefreshTask implements Runnable {
    final InstallManager installer;

    RefreshTask(InstallManager installer) {
        this.installer = installer;
    }

    @Override
    public void run() {
        installer.app.checkSdcardSize();
    }
}
