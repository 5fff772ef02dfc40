/*
 * Signals a 4xx reply; DownloadRunnable reports it without retrying.
 */
package cn.brivovia.gamemanager.download;

/**
 * HTTP异常，4xx不可恢复异常。
 */
class HttpErrorException extends RuntimeException {
    final DownloadTask task;

    HttpErrorException(DownloadTask task) {
        this.task=task;
    }
}
