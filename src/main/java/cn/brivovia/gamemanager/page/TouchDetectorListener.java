/*
 * Passes touch events on the slideshow's ViewPager to a GestureDetector whose listener is
 * SlideShowPage; the detector's result tells the view whether the event was consumed.
 */
package cn.brivovia.gamemanager.page;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class TouchDetectorListener implements View.OnTouchListener {
    final SlideShowPage host;
    final GestureDetector detector;

    TouchDetectorListener(SlideShowPage page, GestureDetector gestureDetector) {
        this.host = page;
        this.detector = gestureDetector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return this.detector.onTouchEvent(event);
    }
}
