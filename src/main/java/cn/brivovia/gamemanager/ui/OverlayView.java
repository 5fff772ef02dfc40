/*
 * Places a full-screen, translucent view over other apps in its own WindowManager window. The
 * window neither takes focus nor receives touches, so input passes through to whatever lies
 * beneath. show adds the view, re-adding it if it is already attached, and dismiss removes it. The
 * attached flag keeps removeView from being called on a view that is not in the window.
 */
package cn.brivovia.gamemanager.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

/**
 * Draw a translucent view over the screen
 */
public class OverlayView {
    private Context context;
    private View view;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private boolean attached;

    public OverlayView(Context context) {
        // Delegates with a null view and then replaces it with a plain translucent black one, so
        // the layout params are built in one place.
        this(context, null);
        View v = new View(context);
        v.setBackgroundColor(0xBF000000);
        this.view = v;
    }

    public OverlayView(Context context, View view) {
        this.context = context;
        this.windowManager = (WindowManager) this.context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // TYPE_PHONE is a system overlay window type and needs the SYSTEM_ALERT_WINDOW permission.
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.windowAnimations = android.R.style.Animation_Toast;
        // fill width and height
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.RGBA_8888;

        this.layoutParams = params;
        this.view = view;

    }

    public void show() {
        addToWindow();
    }

    public void dismiss() {
        hide();
    }

    private void hide() {
        removeFromWindow();
    }

    private void addToWindow() {
        // WindowManager rejects adding a view that is already added, so the view is removed first.
        if (attached) {
            removeFromWindow();
        }
        // 添加view对应的窗体
        windowManager.addView(view, layoutParams);
        attached = true;
    }

    private void removeFromWindow() {
        // Makes dismiss a no-op when nothing is shown.
        if (attached) {
            windowManager.removeView(view);
            attached = false;
        }
    }
}
