/*
 * Runs DownloadTask.start on a pool thread, passing its stored flag as the restart argument and
 * always enabling the monitor.
 */
package cn.brivovia.gamemanager.download;

class RestartTask implements Runnable {
    final DownloadTask task;
    final boolean monitor;

    RestartTask(DownloadTask downloadTask, boolean useExisting) {
        this.task = downloadTask;
        this.monitor = useExisting;
    }

    public void run() {
        task.start(monitor, true);
    }
}
