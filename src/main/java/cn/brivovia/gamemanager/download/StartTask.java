/*
 * The Runnable DownloadManager queues for asynchronous downloads; on a pool thread it calls
 * DownloadTask.start with the restart and monitor flags it was given.
 */
package cn.brivovia.gamemanager.download;

class StartTask implements Runnable {
    final DownloadManager manager;
    final DownloadTask task;
    final boolean restart;
    final boolean monitor;

    StartTask(DownloadManager manager, DownloadTask downloadTask, boolean restart, boolean monitor) {
        this.manager = manager;
        this.task = downloadTask;
        this.restart = restart;
        this.monitor = monitor;
    }

    public void run() {
        task.start(restart, monitor);
    }
}
