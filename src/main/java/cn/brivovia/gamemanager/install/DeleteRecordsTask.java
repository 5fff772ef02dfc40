/*
 * A background job that deletes download records one at a time through
 * InstallManager.deleteRecord, in list order. Each element must be a DownloadTask, otherwise the
 * cast throws and the remaining elements are not deleted.
 */
package cn.brivovia.gamemanager.install;

import cn.brivovia.gamemanager.model.DownloadTask;

import java.util.List;

class DeleteRecordsTask implements Runnable {
    final InstallManager installer;
    final List records;

    DeleteRecordsTask(InstallManager installer, List records) {
        this.installer = installer;
        this.records = records;
    }

    @Override
    public void run() {
        for (int i = 0; i < records.size(); i++) {
            DownloadTask downloadTask = (DownloadTask) records.get(i);
            installer.deleteRecord(downloadTask);
        }
    }
}
