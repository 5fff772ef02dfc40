/*
 * A Runnable that removes the task's package name from the store returned by the application's
 * openPkgsDb(true).
 */
package cn.brivovia.gamemanager.install;

import cn.brivovia.gamemanager.model.DownloadTask;

class RemovePackageTask implements Runnable {
    final DownloadTask pkg;

    final InstallManager manager;

    RemovePackageTask(InstallManager manager_, DownloadTask pkg_) {
        this.manager = manager_;
        this.pkg = pkg_;
    }

    @Override
    public void run() {
        manager.app.openPkgsDb(true).remove(pkg.packageName);
    }
}
