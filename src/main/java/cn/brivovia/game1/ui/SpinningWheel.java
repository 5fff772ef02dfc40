/*
 * A SurfaceView, with its surface placed over its window, that holds the settings for a spinning
 * icon as public fields and controls the lifetime of its render thread. The constructor reads the
 * icon bitmap, redraw delay, rotation step and direction from XML attributes and registers the
 * view as its holder's callback. When the surface is created, a ScreenReceiver is registered for
 * screen-on and screen-off broadcasts and a new WheelRenderThread is started; when it is
 * destroyed, both are undone, so these two callbacks must come in pairs.
 */
package cn.brivovia.game1.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.brivovia.gamemanager.StyleableAttrs;
import cn.brivovia.gamemanager.ui.RotateDirection;
import cn.brivovia.gamemanager.ui.ScreenReceiver;
import cn.brivovia.gamemanager.ui.WheelRenderThread;

/**
 * 圆圈转动控件
 * 
 */
public class SpinningWheel extends SurfaceView implements
		SurfaceHolder.Callback {

	public int redrawDelay = 66;
	public int rotateDegree = 15;
	/**
	 * Replaced by a new thread on each surfaceCreated.
	 */
	public WheelRenderThread renderThread;
	public RotateDirection rotateDirection = RotateDirection.RIGHT;
	public Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	public Bitmap iconBitmap;
	public int currentAngle;
	private ScreenReceiver screenReceiver;

	/**
	 * 圆圈转动控件构造函数
	 * 
	 * @param context
	 *            当前调用上下文
	 * @param attrs
	 *            属性集
	 */
	public SpinningWheel(Context context, AttributeSet attrs) {
		super(context, attrs);

		getHolder().addCallback(this);
		// Places the surface above its window; with the TRANSPARENT pixel format, the window shows
		// through wherever the surface pixels are transparent.
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		TypedArray a = context.obtainStyledAttributes(attrs,
				StyleableAttrs.SpinningWheel);
		// The icon attribute must be a bitmap drawable; a missing or non-bitmap drawable throws here.
		iconBitmap = ((BitmapDrawable) a
				.getDrawable(StyleableAttrs.SpinningWheel_iconDrawable)).getBitmap();
		redrawDelay = a.getInt(StyleableAttrs.SpinningWheel_redrawDelay,
				66);
		rotateDegree = a.getInt(StyleableAttrs.SpinningWheel_rotateDegree,
				15);
		int dir = a.getInt(StyleableAttrs.SpinningWheel_rotateDirection,
				RotateDirection.RIGHT.ordinal());
		// Any stored value other than RIGHT's ordinal maps to LEFT.
		rotateDirection = (dir == RotateDirection.RIGHT.ordinal() ? RotateDirection.RIGHT
				: RotateDirection.LEFT);
		a.recycle();
		// Created once, with this view passed in, and registered or unregistered each time the
		// surface is created or destroyed.
		screenReceiver = new ScreenReceiver(this);
	}

	/**
	 * 设置图标
	 * 
	 * @param iconBitmap
	 *            图标的Bitmap
	 */
	public void setIconBitmap(Bitmap iconBitmap) {
		this.iconBitmap = iconBitmap;
	}

	/**
	 * 刷新延迟
	 * 
	 * @param redrawDelay
	 *            刷新延迟
	 */
	public void setRedrawDelay(int redrawDelay) {
		this.redrawDelay = redrawDelay;
	}

	/**
	 * 旋转的度数
	 * 
	 * @param rotateDegree
	 *            转动的度数
	 */
	public void setRotateDegree(int rotateDegree) {
		// Zero or negative steps fall back to the default of 15 degrees.
		this.rotateDegree = rotateDegree > 0 ? rotateDegree : 15;
	}

	/**
	 * 旋转方向
	 * 
	 * @param rotateDirection
	 *            指定旋转的方向(顺时针或逆时针)
	 */
	public void setRotateDirection(RotateDirection rotateDirection) {
		this.rotateDirection = rotateDirection;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		IntentFilter screenIntentFilter = new IntentFilter();
		// 筛选出亮屏和黑屏的广播
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// 注册交互广播(亮屏和黑屏)
		getContext().registerReceiver(screenReceiver, screenIntentFilter);
		startRenderThread(holder);
	}

	/**
	 * 开始渲染圆圈
	 */
	public final void startRenderThread(SurfaceHolder holder) {
		renderThread = new WheelRenderThread(this, holder);
		// The running flag is set before start, and stopRenderThread clears it before joining.
		renderThread.setRunning(true);
		renderThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		getContext().unregisterReceiver(screenReceiver);
		stopRenderThread();

	}

	/**
	 * 结束渲染线程
	 */
	public final void stopRenderThread() {
		if (renderThread != null) {
			renderThread.setRunning(false);
			// Blocks the caller, which in surfaceDestroyed is the UI thread, until the render
			// thread ends; an interrupt is ignored and the join is retried, so this returns only
			// once the thread has exited.
			while (true) {
				try {
					renderThread.join();
					break;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without an exact size, the view takes the icon bitmap's pixel size, so iconBitmap must
		// be set before measuring.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(
					iconBitmap.getWidth(), MeasureSpec.EXACTLY);
		}
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(
					iconBitmap.getHeight(), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
