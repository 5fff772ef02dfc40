/*
 * Handles the outcome of an install attempt. A false result clears the installing state in the UI
 * when ready, cancels the notification and calls dispatchInstall with flags true and false. The
 * download record is reset in every case.
 */
package cn.brivovia.gamemanager.install;

import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.model.DownloadTask;

/**
 * 安装结果回调
 */
class InstallResultCallbackImpl implements ResultCallback {
    final InstallManager manager;

    final DownloadTask pkg;

    final int notificationId;

    InstallResultCallbackImpl(InstallManager manager_, DownloadTask pkg_, int notificationId_) {
        this.manager = manager_;
        this.pkg = pkg_;
        this.notificationId = notificationId_;
    }

    @Override
    public void accept(Object result) {
        try {
            // A null result throws on unboxing and a non-Boolean one on the cast; in either case
            // the finally block still resets the download record.
            if (!(Boolean) result) {
                if (MainActivity.ready) {
                    manager.eventBus.post(MessageType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, pkg, 1);
                }
                manager.app.getNotificationManager().cancel(notificationId);
                manager.dispatchInstall(pkg, true, false);
            }
        } finally {
            manager.downloadDb.updateDownloadProgress(pkg.gameId, pkg.packageName, -1L, -1L, 3);
        }
    }

}
