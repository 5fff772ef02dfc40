/*
 * A ViewPager that can stop swiping through either of two separate flags, and can keep its parent
 * from taking a touch. Both constructors install a PageChangeForwarder as the real listener on the
 * superclass. The public setter only stores the caller's listener in pageChangeListener.
 * trackScrollIdle, scrollIdle and pageChangeListener are package-visible, so the forwarder, which
 * is given this pager, can reach them. getIsSlidingMenuEnable reads scrollIdle together with the
 * current item.
 */
package cn.brivovia.game1.activityauxiliary;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The tab pager of the web pages. Swiping can be switched off by the page shown (a web page that
 * scrolls sideways itself) or forced off by the host page. The page change listener is reached
 * through a PageChangeForwarder, which also tells whether the pager is at rest, so the host can
 * let the side menu open only from the first tab.
 */
public class CustomViewPager extends ViewPager {

    /**
     * The caller's listener, kept here instead of being handed to ViewPager; null until
     * setOnPageChangeListener is called.
     */
    ViewPager.OnPageChangeListener pageChangeListener;
    boolean trackScrollIdle;
    /**
     * Starts true, so a pager that has never scrolled counts as at rest.
     */
    boolean scrollIdle = true;

    private boolean touchScrollEnabled = true;
    private boolean forceDisableTouchScroll;
    private boolean needObtain;

    public CustomViewPager(Context context) {
        super(context);
        // The superclass setter is called directly, because the override below would only store
        // the forwarder in pageChangeListener.
        super.setOnPageChangeListener(new PageChangeForwarder(this));
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPageChangeListener(new PageChangeForwarder(this));
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Set by the page shown: false while its content takes sideways drags itself.
     */
    public void setEnableTouchScrollForViewPager(boolean enabled) {
        this.touchScrollEnabled = enabled;
    }

    public void setForceDisableTouchScroll(boolean disabled) {
        this.forceDisableTouchScroll = disabled;
    }

    /**
     * While set, a touch that starts on the pager is kept from the views above it (the side menu).
     */
    public void setNeedObtain(boolean needObtain) {
        this.needObtain = needObtain;
    }

    /**
     * Whether the pager keeps track of being at rest, which getIsSlidingMenuEnable needs.
     */
    public void setTrackScrollIdle(boolean trackScrollIdle) {
        this.trackScrollIdle = trackScrollIdle;
    }

    /**
     * True when the side menu may take a drag: the first tab is shown and the pager is at rest.
     */
    public boolean getIsSlidingMenuEnable() {
        // All three must hold, so with tracking off this is always false, whatever tab is shown.
        return trackScrollIdle && scrollIdle && getCurrentItem() == 0;
    }

    private boolean canScroll() {
        // The page's flag and the host's forced flag are independent, so clearing one does not
        // undo the other; e.g. a page that re-enables itself stays blocked while the force flag is
        // set.
        return touchScrollEnabled && !forceDisableTouchScroll;
    }

    private void obtainTouch(MotionEvent event) {
        // Only the down event makes the request, so it is made once at the start of each gesture
        // and nothing is asked on move or up events.
        if (needObtain && event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        obtainTouch(event);
        // obtainTouch runs before the check, so the parent is held off even while swiping is
        // disabled; when disabled the pager never intercepts and the event goes on to its
        // children.
        return canScroll() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        obtainTouch(event);
        // Returning false while disabled means the pager does not consume the event, so it goes
        // back up to the parent.
        return canScroll() && super.onTouchEvent(event);
    }
}
