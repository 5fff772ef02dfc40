/*
 * Stacks two full-size frames. behind holds the menu; above holds the activity content and is
 * shifted with translationX between 0 and the menu width, which is the view width minus
 * behindOffset. Every position change goes through setOffset, which fades or hides the menu and
 * redraws the shadow. slideTo animates to a target and, once it settles, notifyStateChanged
 * applies a pending enable and calls the listener. onInterceptTouchEvent decides whether a gesture
 * belongs to the menu; onTouchEvent then follows the finger and snaps open or closed on release.
 */
package cn.brivovia.gamemanager.ui.SlidingMenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The side menu of the main screen. It takes the activity's content (attachToActivity) and lays
 * the menu behind it; opening slides the content to the right, leaving behindOffset of it in
 * view. A sideways drag or toggle() opens and closes it; a tap on the visible strip of content
 * closes it.
 *
 * Dragging is allowed while sliding is enabled and no lock is set. The pages lock it while their
 * own content takes sideways drags (setNeedLock); setNeedAutoEnable lifts the lock when the current
 * gesture ends, and setNeedAddEvent lets that gesture still start a menu drag from its next move. A
 * toggle with setNeedEnable keeps the menu draggable while open and, once it closes, leaves sliding
 * as setEnableResult says.
 */
public class SlidingMenu extends FrameLayout {

    /** attachToActivity: the menu takes the activity's content view. */
    public static final int SLIDING_CONTENT = 1;

    /** setMode: the menu lies on the left. */
    public static final int LEFT = 0;

    /** setTouchModeAbove: a drag must start at the content's left edge, or anywhere on it. */
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private static final int ANIMATION_MS = 250;
    /**
     * At density 2, a closed-menu drag in margin mode must start within 96 px of the content's
     * left edge.
     */
    private static final int MARGIN_DP = 48;

    private final FrameLayout behind;
    private final FrameLayout above;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int shadowWidth;
    private Drawable shadowDrawable;
    /**
     * Pixels of content left in view when open; a 1080 px wide view with offset 180 opens to a
     * translation of 900.
     */
    private int behindOffset;
    /**
     * Menu alpha runs from 1 - fadeDegree when closed up to 1 when fully open.
     */
    private float fadeDegree;

    private boolean slidingEnabled = true;
    private boolean menuShowing;
    /**
     * Consumed by notifyStateChanged the first time a slide settles with the menu closed, which
     * then sets slidingEnabled to enableResult.
     */
    private boolean needEnable;
    private boolean enableResult;
    /**
     * needLock blocks drags through canDrag, needAutoEnable clears that lock when the current
     * gesture ends, and needAddEvent moves the gesture's start point to its next move.
     */
    private boolean needAutoEnable;
    private boolean needAddEvent;
    private boolean needLock;

    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;
    /**
     * Cancelled before each new slide, so two animations never drive the offset at once.
     */
    private ValueAnimator animator;
    private SlidingMenuCallback closedListener;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // above is added last, so it draws over behind and is offered touches before it.
        addView(above, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    /**
     * Only SLIDING_CONTENT is supported: the activity's content view moves into the menu's
     * sliding part and the menu takes its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The theme's window background is read so the sliding content carries it along; an id of
        // 0 means none, and above keeps no background.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        // The first child of android.R.id.content is detached and re-added inside above, and this
        // view takes its slot at full size.
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        contentParent.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        above.addView(content);
        if (background != 0) {
            above.setBackgroundResource(background);
        }
    }

    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        // The new offset reaches the menu frame's width through onMeasure.
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setOnClosedListener(SlidingMenuCallback listener) {
        closedListener = listener;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    public void setNeedEnable(boolean needEnable) {
        this.needEnable = needEnable;
    }

    public void setEnableResult(boolean result) {
        this.enableResult = result;
    }

    public void setNeedAutoEnable(boolean autoEnable) {
        this.needAutoEnable = autoEnable;
    }

    public void setNeedAddEvent(boolean addEvent) {
        this.needAddEvent = addEvent;
    }

    public void setNeedLock(boolean lock) {
        this.needLock = lock;
    }

    /**
     * True while the user is dragging the menu.
     */
    public boolean getIsDispatchTouchEvent() {
        return dragging;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        // Decided by menuShowing, the target state, not the current position, so toggling during
        // an opening slide closes the menu again.
        if (menuShowing) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        menuShowing = false;
        slideTo(0, animate);
    }

    public void showMenu(boolean animate) {
        menuShowing = true;
        slideTo(getMenuWidth(), animate);
    }

    private int getMenuWidth() {
        return Math.max(getWidth() - behindOffset, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set before super.onMeasure measures the children, so the menu frame fills exactly the
        // uncovered part: 1080 - 180 = 900 px.
        behind.getLayoutParams().width = Math.max(MeasureSpec.getSize(widthMeasureSpec) - behindOffset, 0);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps an open menu open at the new menu width after a size change.
        setOffset(menuShowing ? getMenuWidth() : 0);
    }

    private void slideTo(int target, boolean animate) {
        if (animator != null) {
            // The old animation's listener sees the cancel and skips its notify, so only the new
            // slide reports.
            animator.cancel();
        }
        float start = above.getTranslationX();
        if (!animate || start == target) {
            setOffset(target);
            notifyStateChanged();
            return;
        }
        animator = ValueAnimator.ofFloat(start, target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also runs after a cancel; the flag stops a cancelled slide from
                // reporting a state it never reached.
                animator = null;
                if (!cancelled) {
                    notifyStateChanged();
                }
            }
        });
        animator.start();
    }

    private void setOffset(float offset) {
        above.setTranslationX(offset);
        int menuWidth = getMenuWidth();
        // openRatio is 0 closed and 1 open; with fadeDegree 0.35 at half open, alpha is 1 - 0.35 *
        // 0.5 = 0.825.
        float openRatio = menuWidth > 0 ? offset / menuWidth : 0;
        behind.setAlpha(1 - fadeDegree * (1 - openRatio));
        // Made invisible at offset 0, so the closed menu neither draws nor receives touches.
        behind.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
        invalidate();
    }

    private void notifyStateChanged() {
        // Applies only once the menu has closed. Example: needEnable with enableResult false
        // before opening keeps the menu draggable while open, then turns sliding off when it
        // closes.
        if (!menuShowing && needEnable) {
            needEnable = false;
            slidingEnabled = enableResult;
        }
        if (closedListener != null) {
            closedListener.onStateChanged();
        }
    }

    private boolean canDrag() {
        // Allowed when sliding is on and unlocked, or while open with a pending enable even if
        // sliding is off, so a toggled-open menu can still be dragged shut.
        return (slidingEnabled && !needLock) || (menuShowing && needEnable);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float left = above.getTranslationX();
        if (shadowDrawable != null && shadowWidth > 0 && left > 0) {
            // The shadow spans shadowWidth pixels just left of the content's edge, e.g. 870 to 900
            // with width 30 and the content at 900; nothing is drawn while closed.
            shadowDrawable.setBounds((int) left - shadowWidth, 0, (int) left, getHeight());
            shadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = ev.getX();
            downY = ev.getY();
            dragging = false;
            // a tap on the strip of content beside the open menu closes it
            return menuShowing && downX >= above.getTranslationX();
        case MotionEvent.ACTION_MOVE:
            // A gesture handed to the menu midway measures from this move, so the distance it
            // already covered does not count.
            if (needAddEvent) {
                needAddEvent = false;
                downX = ev.getX();
                downY = ev.getY();
            }
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            // The edge rule limits only opening: in margin mode the drag must start within
            // MARGIN_DP of the content's left edge.
            boolean fromEdge = touchModeAbove == TOUCHMODE_FULLSCREEN
                    || downX <= above.getTranslationX() + MARGIN_DP * getResources().getDisplayMetrics().density;
            // Claimed when horizontal travel beats both the slop and the vertical travel,
            // rightwards to open or leftwards to close; with slop 16, dx 20 and dy 5 claims an
            // opening drag.
            if (canDrag() && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                    && (menuShowing ? dx < 0 : dx > 0 && fromEdge)) {
                dragging = true;
                lastX = ev.getX();
                return true;
            }
            return false;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Gestures the children kept to the end also reach here, so auto-enable fires for them
            // too.
            endGesture();
            return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!dragging) {
                // Before a drag is claimed, the intercept test is reused, so a gesture no child
                // consumed can still become a drag.
                onInterceptTouchEvent(ev);
                return true;
            }
            // Moves by the finger's change since the last move, clamped between 0 and the menu
            // width.
            float offset = above.getTranslationX() + ev.getX() - lastX;
            lastX = ev.getX();
            setOffset(Math.max(0, Math.min(offset, getMenuWidth())));
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                // Past halfway snaps open, otherwise closed; with a 900 px menu, a release at 451
                // opens and at 450 closes.
                if (above.getTranslationX() > getMenuWidth() / 2) {
                    showMenu(true);
                } else {
                    showContent(true);
                }
            } else if (menuShowing) {
                showContent(true);
            }
            endGesture();
            return true;
        }
        return true;
    }

    private void endGesture() {
        dragging = false;
        if (needAutoEnable) {
            needAutoEnable = false;
            // The lock is lifted once, at the first gesture end after auto-enable was set.
            needLock = false;
        }
    }
}
