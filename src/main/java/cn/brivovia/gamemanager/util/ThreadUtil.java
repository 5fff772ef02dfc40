package cn.brivovia.gamemanager.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread (code that touches views) or on a shared worker pool (code that
 * blocks, sleeps or does I/O). The pool grows as needed, so a long loop on one worker does not hold
 * up the others.
 */
public class ThreadUtil {

    /**
     * Idle threads of a cached pool end after a minute, so no threads linger when there is no
     * work.
     */
    private static final ExecutorService workers = Executors.newCachedThreadPool();

    private static Handler getMainHandler() {
        // A fresh Handler on each call; all of them post to the one main looper.
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Runs at once when called on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Runs before this call returns; off the main thread, the task runs later and the
            // caller does not wait.
            task.run();
        } else {
            getMainHandler().post(task);
        }
    }

    /**
     * Runs the task on the main thread after the delay.
     */
    public static void postDelayed(long delayMs, Runnable task) {
        getMainHandler().postDelayed(task, delayMs);
    }

    public static void runInBackground(Runnable task) {
        workers.execute(task);
    }
}
