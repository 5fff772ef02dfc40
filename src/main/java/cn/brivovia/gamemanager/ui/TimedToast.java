/*
 * Shows a view in its own overlay window for a chosen time. show attaches the view and starts a
 * ToastTimer that detaches it after durationMs. enqueue instead adds the toast to a static queue
 * shared by all instances, and a single QueueDrainer thread shows queued toasts one after another
 * on the main thread. The static draining flag tells enqueue whether a drainer is already running.
 * Width, gravity and offsets are taken from the layout params when the view is added, so set them
 * before showing.
 */
package cn.brivovia.gamemanager.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;

import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Toast with configurable duration time
 */
public class TimedToast {

    private Context context;
    private View view;
    WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private CountDownTimer timer;
    private boolean attached;

    /**
     * Used both by the timer and by QueueDrainer's sleep between toasts.
     */
    private int durationMs = 3000;

    public TimedToast(Context context, View view) {
        this.context = context;
        this.windowManager = (WindowManager) this.context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        // Without FLAG_NOT_TOUCHABLE the toast receives touches within its bounds; NOT_TOUCH_MODAL
        // passes touches outside it to the windows beneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.windowAnimations = android.R.style.Animation_Toast;
        // View should be wrapped
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.RGBA_8888;

        this.layoutParams = params;
        this.view = view;
    }

    public void enqueue() {
        pendingToasts.offer(this);
        // Starts a drainer only when none is running; a running drainer picks up toasts added
        // later.
        if (!draining) {
            startDrainThread();
        }
    }

    static Queue pendingToasts = new LinkedList();
    static boolean draining = false;

    private static void startDrainThread() {
        draining = true;
        ThreadUtil.runInBackground(new QueueDrainer());
    }

    public void show() {
        attachView();
        // Ticks every second, though only onFinish acts.
        timer = new ToastTimer(this, durationMs, 1000);
        timer.start();
    }

    private void attachView() {
        // WindowManager rejects re-adding an attached view, so the view is removed first.
        if (attached) {
            detachView();
        }
        // 添加view对应的窗体
        windowManager.addView(view, layoutParams);
        attached = true;
    }

    /**
     * Package-visible so ToastTimer can remove the view when time runs out.
     */
    final void detachView() {
        if (attached) {
            windowManager.removeView(view);
            attached = false;
        }
    }

    /**
     * True from attach until detach; QueueDrainer waits on this.
     */
    public boolean isShowing() {
        return this.attached;
    }

    public void cancel() {
        detachView();
    }

    public void setWidth(int width) {
        // Takes effect the next time the view is attached.
        layoutParams.width = width;
    }

    public void setPosition(int gravity, int x, int y) {
        layoutParams.gravity = gravity;
        layoutParams.x = x;
        layoutParams.y = y;
    }

    public void setDuration(int durationMs) {
        this.durationMs = durationMs;
    }

    public int getDuration() {
        return durationMs;
    }
}
