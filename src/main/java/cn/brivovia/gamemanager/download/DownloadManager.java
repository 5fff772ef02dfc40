/*
 * Creates DownloadTasks and runs their startup either on the calling thread or on a shared cached
 * thread pool, which the tasks' connection workers also use. The constructor sets process-wide
 * HTTP properties: keep-alive, a connection limit, the user agent and no automatic redirect
 * following for every HttpURLConnection.
 */
package cn.brivovia.gamemanager.download;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
    private ExecutorService executor = Executors.newCachedThreadPool();

    public DownloadManager(String userAgent, int maxConnections) {
        configure(userAgent, maxConnections);
    }

    private void configure(String userAgent, int maxConnections) {
        System.setProperty("http.keepAlive", "true");
        System.setProperty("http.maxConnections", String.valueOf(maxConnections));
        System.setProperty("http.agent", userAgent);
        HttpURLConnection.setFollowRedirects(false);
    }

    public DownloadTask startDownload(String urlString, String filePath, DownloadListener listener, boolean synchronous, boolean restart, boolean enableMonitor) {
        return createAndStart(urlString, filePath, listener, synchronous, restart, enableMonitor);
    }

    private DownloadTask createAndStart(String urlString, String filePath, DownloadListener listener, boolean synchronous, boolean restart, boolean enableMonitor) {
        URL url = null;
        try {
            // A malformed URL is only logged; the method then returns null and nothing starts.
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        DownloadTask result = null;
        if (url != null) {
            DownloadTask downloadTask = new DownloadTask(this, url, filePath, listener);
            // When synchronous, start runs on the caller's thread; otherwise a StartTask runs it
            // on the pool and the task is returned at once.
            if (synchronous) {
                downloadTask.start(restart, enableMonitor);
            } else {
                getExecutor().execute(new StartTask(this, downloadTask, restart, enableMonitor));
            }
            result = downloadTask;
        }
        return result;
    }

    public ExecutorService getExecutor() {
        // After shutdown, a later call builds a new pool, so the manager stays usable.
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    public void shutdown() {
        if (executor != null) {
            // Work already queued still runs; new submissions go to the next pool that getExecutor
            // creates.
            executor.shutdown();
            executor = null;
        }
    }
}
