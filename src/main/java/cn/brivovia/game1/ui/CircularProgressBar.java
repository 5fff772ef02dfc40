/*
 * Draws a ring-shaped progress indicator made of a background circle, a progress arc that starts
 * at the top and runs clockwise, and the percentage text centred inside. The constructors take
 * stroke width, colours, text size and boldness from XML attributes or from defaults and pass them
 * to applyAttributes, which configures the three Paint objects that onDraw reuses. setProgress
 * caps the value at 100 and invalidates only on a change. onMeasure turns AT_MOST specs into a 60
 * dp square.
 */
package cn.brivovia.game1.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import cn.brivovia.gamemanager.StyleableAttrs;

/**
 * 圆环进度条控件
 * 
 */
public class CircularProgressBar extends View {

	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int strokeWidth;
	private int progress;

	/**
	 * 圆环进度条构造函数
	 * 
	 * @param context
	 *            当前上下文
	 */
	public CircularProgressBar(Context context) {
		super(context);
		applyAttributes((int) dpToPx(8), Color.GRAY, Color.BLACK, Color.BLACK,
				(int) dpToPx(14), 0);
	}

	/**
	 * 圆环进度条控件构造函数
	 * 
	 * @param context
	 *            当前上下文
	 * @param attrs
	 *            属性集合
	 */
	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				StyleableAttrs.CircularProgressBar);
		int strokeWidth = a.getDimensionPixelSize(StyleableAttrs.CircularProgressBar_circleStrokeWidth,
				(int) dpToPx(8));
		int circleColor = a.getColor(StyleableAttrs.CircularProgressBar_circleBgColor, Color.GRAY);
		int arcColor = a.getColor(StyleableAttrs.CircularProgressBar_circleProgressColor, Color.BLACK);
		int textColor = a.getColor(StyleableAttrs.CircularProgressBar_textColor,
				Color.BLACK);
		int textSize = a.getDimensionPixelSize(StyleableAttrs.CircularProgressBar_textSize,
				(int) dpToPx(14));
		// A textStyle value of 1 makes applyAttributes use the bold typeface; any other value
		// keeps the default one.
		int textBold = a.getInt(StyleableAttrs.CircularProgressBar_textStyle, 0);
		a.recycle();

		applyAttributes(strokeWidth, circleColor, arcColor, textColor,
				textSize, textBold);
	}

	/**
	 * 初始化进度条属性
	 * 
	 * @param strokeWidth
	 *            外环宽度
	 * @param circleColor
	 *            外环颜色
	 * @param arcColor
	 *            进度条颜色
	 * @param textColor
	 *            文字颜色
	 * @param textSize
	 *            文字大小
	 * @param textBold
	 *            文字是否加粗
	 */
	private void applyAttributes(int strokeWidth, int circleColor,
			int arcColor, int textColor, int textSize, int textBold) {
		setBackgroundColor(Color.TRANSPARENT);

		// 外环
		this.strokeWidth = strokeWidth;
		circlePaint.setStrokeWidth(strokeWidth);
		circlePaint.setStyle(Style.STROKE);
		circlePaint.setColor(circleColor);

		// 进度条
		arcPaint.setStrokeWidth(strokeWidth);
		arcPaint.setStyle(Style.STROKE);
		arcPaint.setColor(arcColor);

		// 文字
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Align.CENTER);
		if (textBold == 1) {
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// Only AT_MOST specs are replaced; EXACTLY and UNSPECIFIED specs are left for
		// View.onMeasure to resolve.
		final int defaultSize = (int) dpToPx(60);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(defaultSize,
					MeasureSpec.EXACTLY);
		}

		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(defaultSize,
					MeasureSpec.EXACTLY);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		int width = getWidth();
		int halfStrokeWidth = strokeWidth / 2;

		// 绘制外环
		float radius = (width - getPaddingLeft() - getPaddingRight()) / 2
				- halfStrokeWidth;
		// The radius fits the padded width minus half a stroke, because a stroke straddles its
		// path: width 100, no padding and stroke 8 give radius 46 and centre 50, so the ring's
		// outer edge meets 0 and 100. The height is not used here.
		float cx = getPaddingLeft() + radius + halfStrokeWidth;
		float cy = getPaddingTop() + radius + halfStrokeWidth;
		canvas.drawCircle(cx, cy, radius, circlePaint);

		// 绘制进度条
		RectF rectF = new RectF(getPaddingLeft() + halfStrokeWidth,
				getPaddingTop() + halfStrokeWidth, cx + radius, cy + radius);
		// Start angle 270 is the top of the circle, and the sweep uses integer math: progress 33
		// gives 33*360/100 = 118 degrees.
		canvas.drawArc(rectF, 270, progress * 360 / 100, false, arcPaint);

		// 绘制文字
		float textY = (getHeight() / 2)
				- ((textPaint.descent() + textPaint.ascent()) / 2);

		// Subtracting half of descent plus ascent from the half height centres the glyphs
		// vertically instead of setting their baseline on the middle.
		canvas.drawText(progress + "%", cx, (int) textY, textPaint);
	}

	/**
	 * 设置进度条当前进度
	 * 
	 * @param progress
	 *            (0-100)
	 */
	public synchronized void setProgress(int progress) {
		if (progress != this.progress) {
			// Only the upper bound is capped; values below zero are stored as given.
			if (progress > 100) {
				this.progress = 100;
			} else {
				this.progress = progress;
			}
			invalidate();
		}
	}

	/**
	 * 根据屏幕分辨率将dp转换为相应的px
	 * 
	 * @param dp
	 *            当前CircularProgressBar的dp值
	 * @return 根据当前分辨率转换为相应的px值
	 */
	private float dpToPx(float dp) {
		// The added 0.5 makes the callers' int casts round to the nearest pixel: 14 dp at density
		// 0.75 is 10.5, plus 0.5 gives 11.
		return (dp * getContext().getResources().getDisplayMetrics().density) + 0.5f;
	}
}
