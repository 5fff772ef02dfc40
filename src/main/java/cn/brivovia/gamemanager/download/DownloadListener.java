package cn.brivovia.gamemanager.download;

/**
 * Callbacks a DownloadTask makes as a download is prepared, starts, progresses, finishes or fails.
 */
public interface DownloadListener {
    void onError(long completed, Throwable error);

    void onFinish(long completed, long total, int count);

    void onPrepare();

    void onProgress(long completed, long total, int speed);

    void onStart(long completed, long total);
}
