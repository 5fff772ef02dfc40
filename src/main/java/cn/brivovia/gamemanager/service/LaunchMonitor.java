package cn.brivovia.gamemanager.service;

/**
 * A watcher told by AppLaunchService which app comes to the foreground and how long it stayed.
 */
public abstract class LaunchMonitor {
    /**
     * Read by AppLaunchService before each onReport; disable() clears it.
     */
    boolean reports = true;

    /**
     * No more onReport calls for this watcher; it still hears which app comes to the foreground.
     */
    public void disable() {
        reports = false;
    }

    /**
     * packageName came to the foreground; data is the class name of its top activity.
     */
    public abstract void onParamChanged(String packageName, String data);

    /**
     * packageName left the foreground; start and end are the times it came and left, in ms.
     */
    public abstract void onReport(String packageName, long start, long end);
}
