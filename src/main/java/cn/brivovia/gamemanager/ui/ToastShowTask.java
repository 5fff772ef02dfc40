/*
 * Main-thread task, posted by QueueDrainer, that shows one queued TimedToast.
 */
package cn.brivovia.gamemanager.ui;

class ToastShowTask implements Runnable {
    final QueueDrainer drainer;
    final TimedToast toast;

    ToastShowTask(QueueDrainer drainer, TimedToast toast) {
        this.drainer = drainer;
        this.toast = toast;
    }

    @Override
    public void run() {
        // Runs on the main looper, so the ToastTimer created by show delivers its callbacks there
        // too.
        toast.show();
    }
}
