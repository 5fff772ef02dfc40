/*
 * Wraps a click listener so that a click first runs the wrapped listener, if one is given, and
 * then cancels the toast.
 */
package cn.brivovia.gamemanager.util;

import android.view.View;

import cn.brivovia.gamemanager.ui.TimedToast;

final class ToastClickListener implements View.OnClickListener {

    final View.OnClickListener listener;
    final TimedToast toast;

    ToastClickListener(View.OnClickListener listener, TimedToast toast) {
        this.listener = listener;
        this.toast = toast;
    }

    @Override
    public void onClick(View v) {
        // A null listener still lets the click dismiss the toast.
        if (listener != null) listener.onClick(v);
        toast.cancel();
    }

}
