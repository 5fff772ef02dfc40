/*
 * Background loop that shows queued TimedToasts one at a time on the main thread, sleeping for
 * each toast's duration. When the queue is empty it clears TimedToast.draining, so the next
 * enqueue starts a new drainer.
 */
package cn.brivovia.gamemanager.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class QueueDrainer implements Runnable {
    @Override
    public void run() {
        TimedToast previousToast = null;
        while (true) {
            TimedToast toast = (TimedToast) TimedToast.pendingToasts.peek();
            if (toast == null) {
                break;
            } else if (previousToast != null && previousToast.isShowing()) {
                // Re-checks immediately until the previous toast's view is detached.
                continue;
            }
            new Handler(Looper.getMainLooper()).post(new ToastShowTask(this, toast));
            // The toast leaves the queue only after its show has been posted.
            previousToast = (TimedToast) TimedToast.pendingToasts.poll();
            SystemClock.sleep(toast.getDuration());
        }
        TimedToast.draining = false;
    }
}
