/*
 * Shows a row of up to ten dots and highlights the current one. Each dot is an ImageView holding
 * its own copy of a TransitionDrawable; the current dot runs the transition forward for 200 ms,
 * and the dot it replaces is reset. setItemCount adds or removes dot views, reusing cached
 * ImageViews from the dots array, and onLayout centres the row horizontally with dotMargin between
 * the dots. Without a dot drawable the view measures zero height and both setters do nothing.
 */
package cn.brivovia.game1.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.StyleableAttrs;

public class SlideShowPageIndicator extends ViewGroup {

	private TransitionDrawable dotDrawable;
	private int dotMargin;
	private ImageView[] dots;
	private ImageView currentDot;
	private static final int DURATION = 200;
	
	public SlideShowPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Caches up to ten dots; views that setItemCount removes stay here and are added again
		// later instead of being recreated.
		dots = new ImageView[10];
		dotMargin = getResources().getDimensionPixelSize(R.dimen.slideshow_indicator_item_margin);
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.SlideShowPageIndicator);
		if(a.hasValue(0)){
			dotDrawable = (TransitionDrawable)a.getDrawable(StyleableAttrs.SlideShowPageIndicator_dot_drawable);
		}
		a.recycle();
	}
	
	public void setDotDrawable(TransitionDrawable drawable){
		this.dotDrawable = drawable;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(dotDrawable != null){
			if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY){
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(dotDrawable.getIntrinsicHeight(), MeasureSpec.EXACTLY);
			}
		}else{
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(dotDrawable != null){
			final int childCount = getChildCount();
			int dotWidth = dotDrawable.getIntrinsicWidth();
			int dotHeight = dotDrawable.getIntrinsicHeight();
			// The row is count dots plus count minus one margins wide: width 300, three dots of 20
			// and a margin of 10 give (300-60-20)/2 = 110 as the first dot's left edge.
			int leftOffset = ((r - l) - dotWidth * childCount - (dotMargin * childCount - dotMargin)) / 2;
			for(int i = 0; i < childCount;++i){
				getChildAt(i).layout(leftOffset, 0, leftOffset + dotWidth, dotHeight);
				leftOffset += (dotWidth + dotMargin);
			}
		}
	}
	
	public void setItemCount(int count){
		if(dotDrawable == null){
			return;
		}
		// Counts above ten are capped to fit the dots array.
		count = count > 10 ? 10 : count;
		if(count != getChildCount()){
			int i = getChildCount();
			if(count > getChildCount()){
				for(; i < count; i++){
					if(dots[i] == null){
						ImageView dot = new ImageView(getContext());
						// newDrawable gives each dot its own drawable instance, so one dot's
						// transition does not change the others.
						dot.setImageDrawable(dotDrawable.getConstantState().newDrawable());
						dots[i] = dot;
					}
					// addViewInLayout adds each child without its own layout request; the single
					// requestLayout below covers the whole change.
					addViewInLayout(dots[i], i, null, true);
				}
			}else{
				for(i = i - 1; i >= count; --i){
					removeViewAt(i);
				}
	
			}
			requestLayout();
			invalidate();

		}	
		if(currentDot != null){
			((TransitionDrawable)currentDot.getDrawable()).resetTransition();
		}
		// Resets to the first dot, or to no dot when the count is zero.
		currentDot = count > 0 ? dots[0] : null;
		if(currentDot != null){
			((TransitionDrawable)currentDot.getDrawable()).startTransition(DURATION);
		}
	}

	public void setCurrentItem(int currentIndex){
		if(dotDrawable != null && currentIndex < getChildCount() && currentDot != dots[currentIndex]){
			((TransitionDrawable)currentDot.getDrawable()).resetTransition();
			currentDot = dots[currentIndex];
			((TransitionDrawable)currentDot.getDrawable()).startTransition(DURATION);
		}
	}
}
