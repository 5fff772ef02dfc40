package cn.brivovia.gamemanager.install;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that takes every touch, so nothing under the view (the splash, the open slide
 * menu) gets it.
 */
public class TouchBlocker implements View.OnTouchListener {

    /**
     * One stateless instance serves every view.
     */
    private static final TouchBlocker listener = new TouchBlocker();

    public static TouchBlocker getListener() {
        return listener;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch, so views beneath never see it.
        return true;
    }
}
