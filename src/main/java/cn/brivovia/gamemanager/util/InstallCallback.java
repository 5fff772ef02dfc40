/*
 * Callbacks for an install job's lifecycle: start, progress updates, and success or failure.
 */
package cn.brivovia.gamemanager.util;

public abstract interface InstallCallback {

    public abstract void onStart();

    public abstract void onProgress(int progress);

    public abstract void onSuccess();

    public abstract void onFailure();

}
