/*
 * Drives one ConnectionWorker's HTTP transfer on its own thread: it prepares the connection,
 * follows 301/302 redirects, checks the response code, and hands 200 and 206 responses to the
 * worker's whole-file or ranged download. Failures other than a 4xx response or a full disk are
 * retried with a doubling, capped back-off while the task is not cancelled. When retries run out,
 * the error goes to the owning task's handleError. A non-206 reply on a multi-threaded worker
 * aborts, and the next attempt starts from the original URL. The worker's output file is closed
 * when the loop is left by break.
 */
package cn.brivovia.gamemanager.download;

import android.os.SystemClock;

import cn.brivovia.gamemanager.util.FileUtil;

import java.io.IOException;
import java.net.URL;

/**
 * 执行实际下载的任务类
 */
class DownloadRunnable implements Runnable {

    final ConnectionWorker task;
    final boolean resumeEnabled;
    final boolean chunked;

    DownloadRunnable(ConnectionWorker task, boolean resumeEnabled, boolean chunked) {
        this.task = task;
        this.resumeEnabled = resumeEnabled;
        this.chunked = chunked;
    }

    @Override
    public void run() {
        // Outer loop runs one pass per attempt; the catch blocks continue it only after
        // scheduleRetry has slept and returned true.
        for (;;) {
            try {
                for (;;) {
                    // When prepareConnection returns false, offsets.get(1) is used as both the
                    // total and the completed length, and the task finishes.
                    if (!task.prepareConnection(resumeEnabled)) {
                        task.task.totalLength = task.task.offsets.get(1);
                        task.task.completed = task.task.totalLength;
                        task.task.finish(true);
                        break;
                    } else {
                        int respCode = task.connection.getResponseCode();
                        // A redirect reconnects to the Location header on the next inner pass
                        // without counting a retry.
                        if (respCode == 301 || respCode == 302) {
                            task.task.currentUrl = new URL(task.connection.getHeaderField("Location"));
                            continue;
                        }
                        if (respCode != 206) {
                            if (task.multiThreaded) {
                                task.task.currentUrl = task.task.originalUrl;
                                throw new AbortException();
                            }
                            // A 200 whose content length cannot be read restarts from the original
                            // URL after a back-off. When the back-offs are used up it reports
                            // RetryExhaustedException.
                            if (respCode == 200 && !task.readContentLength()) {
                                task.task.currentUrl = task.task.originalUrl;
                                if (!scheduleRetry()) {
                                    task.task.handleError(task, new RetryExhaustedException());
                                    return;
                                }
                                continue;
                            }
                        }
                    }
                    handleResponse();
                    break;
                }
            } catch (HttpErrorException error) {
                task.task.handleError(task, error);
            } catch (Throwable e) {
                if (e instanceof IOException) {
                    String msg = e.getMessage();
                    if (msg != null) {
                        msg = msg.toLowerCase();
                        // A full disk is reported at once instead of being retried.
                        if ((msg.contains("enospc") || msg.contains("no space"))) {
                            task.task.handleError(task,e);
                            break;
                        }
                    }
                }
                if (e instanceof AbortException) {
                    // Marks the worker multi-threaded, so later non-206 replies also abort.
                    task.multiThreaded = true;
                }
                // A cancelled task stops without reporting any error.
                if (task.task.cancelled) {
                    break;
                }
                if (scheduleRetry()) {
                    continue;
                }
                if (e instanceof AbortException) {
                    task.task.handleError(task, e);
                } else {
                    e = new DownloadException(e);
                    task.task.handleError(task,e);
                }
            }
            break;
        }
        FileUtil.closeQuietly(task.outputFile);
    }

    private void handleResponse() throws IOException {
        switch (task.connection.getResponseCode()) {
            case 200:
                task.downloadWhole();
                break;
            case 206:
                task.onConnected(chunked && !task.rangeReady);
                break;
            default:
                // 4xx codes end the download with no retry; other unexpected codes become an
                // IOException, which run retries.
                if (task.connection.getResponseCode() >= 400 && task.connection.getResponseCode() < 500) {
                    throw new HttpErrorException(task.task);
                }
                if (task.connection.getResponseCode() != 416) {
                    throw new IOException(task.connection.getResponseCode() + " " + task.connection.getResponseMessage());
                }
        }
    }

    /**
     * Allows at most 10 retries per worker, counted across all attempts. Each retry doubles the
     * timeout, capped at 24000 ms, and sleeps that long; e.g. 5000 becomes 10000, 20000, then
     * 24000. Returns false on the 11th call or if the worker finished during the sleep.
     */
    private boolean scheduleRetry() {
        ConnectionWorker worker = task;
        int retry = ++worker.retries;
        if (retry <= 10) {
            worker.timeout = Math.min(24 * 1000, worker.timeout * 2);
            SystemClock.sleep(worker.timeout);
            if (!worker.isDone()) {
                return true;
            }
        }
        return false;
    }

}
