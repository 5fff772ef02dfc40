/*
 * A ProgressBar that draws a text label, and optionally an icon to the left of it, centred over
 * the bar. setProgressText stores the progress and chooses displayText, which is what onDraw
 * paints. switchDrawableOnTouch takes touch events from its caller and shows a darkened copy of
 * the progress drawable while the bar is pressed. releaseResources drops the icon and both
 * drawables.
 */
package cn.brivovia.game1.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.StyleableAttrs;

/**
 * 带文字的进度条
 * 
 */
public class TextProcessBar extends ProgressBar {
	private Bitmap iconBitmap;
	private Paint textPaint;
	private Drawable normalDrawable;
	private Drawable grayDrawable;
	private String text = "";
	/**
	 * Stays null until setProgressText gets a non-null value; while null, the label string is
	 * shown instead of a percentage.
	 */
	private Integer progressValue;
	private String displayText = "";

	/**
	 * @param context
	 *            上下文
	 */
	public TextProcessBar(Context context) {
		super(context);
		initPaint(Color.WHITE);
		normalDrawable = getProgressDrawable();
	}

	/**
	 * @param context
	 *            上下文
	 * @param attrs
	 *            ATTR标签集合
	 */
	public TextProcessBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				StyleableAttrs.TextProcessBar);
		initPaint(a.getColor(StyleableAttrs.TextProcessBar_bdColor,
				Color.WHITE));
		normalDrawable = getProgressDrawable();
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect dRect = new Rect();

		int tx, ty;
		textPaint.getTextBounds(displayText, 0, displayText.length(), dRect);
		if (iconBitmap != null && !iconBitmap.isRecycled()) {

			// The text shifts right by half the icon width, and the icon sits 4 px left of the
			// text's start: width 200, icon 24 and text bounds centred at x 30 give text x
			// 100-30+12 = 82 and icon x 82-24-4 = 54.
			tx = this.getWidth() / 2 - dRect.centerX() + iconBitmap.getWidth()
					/ 2;
			// Subtracting the text bounds' centre from the half height puts the middle of the
			// glyphs on the middle of the view.
			ty = this.getHeight() / 2 - dRect.centerY();

			canvas.drawText(displayText, tx, ty, textPaint);

			tx = tx - iconBitmap.getWidth() - 4;
			ty = this.getHeight() / 2 - iconBitmap.getHeight() / 2;
			canvas.drawBitmap(iconBitmap, tx, ty, textPaint);
		} else {
			tx = this.getWidth() / 2 - dRect.centerX();
			ty = this.getHeight() / 2 - dRect.centerY();
			canvas.drawText(displayText, tx, ty, textPaint);
		}
	}
	
	/**
	 * 设置笔刷的属性
	 * @param color
	 */
	private void initPaint(int color) {
		// 设置textPaint的属性
		textPaint = new Paint();
		textPaint.setColor(color);
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textPaint
				.setTextSize(getResources()
						.getDimensionPixelSize(
								R.dimen.game_detail_download_text_size));
	}

	/**
	 * 设置进度以及显示的文字
	 * @param i   进度值，为null时不改变进度
	 * @param s   未设置进度或进度为100时显示的文字
	 */
	public void setProgressText(Integer i, String s) {
		if (i != null) {
			progressValue = i;
			setProgress(progressValue);
		}

		if (s != null) {
			text = s;
			// With a known progress, the label replaces the percentage only at exactly 100, so
			// progress 42 shows 42%.
			if (progressValue == null) {
				displayText = s;
			} else if (getProgress() == 100) {
				displayText = s;
			} else {
				displayText = getProgress() + "%";
			}
		} else {
			// A null string always shows the current percentage, even when progress was never set.
			displayText = getProgress() + "%";
		}
		// postInvalidate allows this to be called from a thread other than the UI thread.
		postInvalidate();
	}
	
	/**
	 * 设置当前进度条内部的Bitmap
	 * @param bitmap
	 */
	public void setBitmap(Bitmap bitmap){
        this.iconBitmap = bitmap;
        postInvalidate();
	}
	
	/**
	 * 获得设置的文本
	 * @return 文本
	 */
	public String getText(){
		return text;
	}
	
	//设置ProgressBar触摸时的样式
	public boolean switchDrawableOnTouch(MotionEvent event){
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			// The darkened copy is built on the first press and reused after that.
			if(grayDrawable == null){
				grayDrawable = makeGrayDrawable(normalDrawable);			
			}
			this.setProgressDrawable(grayDrawable);
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			this.setProgressDrawable(normalDrawable);
		}
		// Returns false so the caller's touch handling does not treat the event as consumed.
		return false;
		
	}
	//生成变暗的Drawable
	private Drawable makeGrayDrawable(Drawable normalDrawable){
		// The copy is mutated so the colour filter stays on it and does not reach normalDrawable,
		// which shares the same constant state.
		Drawable grayDrawable =  normalDrawable.getConstantState().newDrawable();
		grayDrawable.mutate();
		int height = 20;
		// Every colour channel drops by 20 on the 0 to 255 scale and alpha is unchanged, so a
		// pixel of 100, 150, 200 becomes 80, 130, 180.
		float[] colorval = new float[] {
				1,0,0,0,-height,
				0,1,0,0,-height,
				0,0,1,0,-height,
				0,0,0,1,0,
		};
		ColorMatrix cm = new ColorMatrix();
		cm.set(colorval);
		grayDrawable.setColorFilter(new ColorMatrixColorFilter(cm));
		
		return grayDrawable;
	}
	
	/**
	 * 回收Bitmap的内存
	 */
	public void releaseResources(){
		// The icon bitmap comes from the shared resource drawable cache, so only the reference is
		// dropped here.
		iconBitmap = null;
		normalDrawable = null;
		grayDrawable = null;
		setProgressDrawable(null);
	}
}
