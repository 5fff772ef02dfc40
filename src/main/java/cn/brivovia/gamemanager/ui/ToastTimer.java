/*
 * Countdown that hides a TimedToast when its duration runs out.
 */
package cn.brivovia.gamemanager.ui;

import android.os.CountDownTimer;

class ToastTimer extends CountDownTimer {
    final TimedToast toast;
    ToastTimer(TimedToast target, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.toast = target;
    }
    @Override
    public void onFinish() {
        // detachView skips removal when the view is not attached, so a toast cancelled earlier is
        // left alone.
        if (toast.windowManager != null) {
            toast.detachView();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
}
