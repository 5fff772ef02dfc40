/*
 * A ViewPager whose paging can be switched off with setEnablePagingForViewPager: while disabled it
 * neither intercepts touches from its children nor handles them itself, so the current page stays
 * put and touches pass through to the children.
 */
package cn.brivovia.game1.page.auxiliary;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FavoriteViewPager extends ViewPager {

	private boolean enabled;
	private boolean mDowned = true;
	
	public FavoriteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		enabled = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			mDowned = true;
		}
		// mDowned starts true and is set true again on each down event, so in practice only the
		// enabled flag decides whether the pager may take over a gesture.
		if (this.enabled && mDowned) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.enabled) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	public void setEnablePagingForViewPager(boolean enabled) {
		this.enabled = enabled;
	}
}
