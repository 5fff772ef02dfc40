package cn.brivovia.gamemanager.network;

/**
 * Callbacks that report a task's done-versus-total progress, its completion or the exception that
 * failed it.
 */
public interface ProgressListener {
    void onProgress(long done, long total);
    void onComplete();
	void onError(Exception ex);
}
