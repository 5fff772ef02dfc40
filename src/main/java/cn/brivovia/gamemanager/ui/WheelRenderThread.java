/*
 * Low-priority daemon thread that redraws a SpinningWheel's icon on a SurfaceHolder, turning it a
 * fixed step each frame. Each pass locks the canvas, clears it, advances the wheel's currentAngle,
 * draws the rotated bitmap and posts the frame. It then sleeps so that passes are at least
 * redrawDelay ms apart. The thread loops while running is true, and setRunning(false) ends it
 * after the current pass.
 */
package cn.brivovia.gamemanager.ui;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;

import cn.brivovia.game1.ui.SpinningWheel;

public class WheelRenderThread extends Thread {
    private SurfaceHolder holder;
    final SpinningWheel wheel;
    boolean running;

    public WheelRenderThread(SpinningWheel view, SurfaceHolder holder) {
        super();
        this.wheel = view;
        this.holder = holder;
        setPriority(Thread.MIN_PRIORITY);
        setDaemon(true);
    }

    public void setRunning(boolean run) {
        this.running = run;
    }

    @Override
    public void run() {
        Canvas canvas;
        while (running) {
            long startTime = System.currentTimeMillis();
            canvas = null;

            try {
                // lockCanvas can return null when the surface isn't ready; that frame is skipped
                // but still paced.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    synchronized (holder) {
                        drawWheel(canvas);
                    }
                }
            } finally {
                if (canvas != null) {
                    // In finally so the surface is released even if drawing throws.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            long timeTaken = System.currentTimeMillis() - startTime;
            // E.g. with a 50 ms delay, a 12 ms frame sleeps 38 ms; a frame taking 50 ms or more
            // moves straight on.
            if (timeTaken < wheel.redrawDelay) {
                try {
                    Thread.sleep(wheel.redrawDelay - timeTaken);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void drawWheel(Canvas canvas) {
        // Clears to transparent so the previous frame's rotated icon doesn't remain.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (wheel.rotateDirection == RotateDirection.RIGHT) {
            wheel.currentAngle += wheel.rotateDegree;
            // With a step of 10, 360 is kept, the next frame gives 370 and wraps to 10; left
            // rotation mirrors this and wraps to -10.
            if (wheel.currentAngle > 360) {
                wheel.currentAngle = wheel.rotateDegree;
            }
        } else {
            wheel.currentAngle -= wheel.rotateDegree;
            if (wheel.currentAngle < -360) {
                wheel.currentAngle = -wheel.rotateDegree;
            }
        }
        // The pivot is the bitmap's centre, because the bitmap is drawn at the origin.
        canvas.rotate(wheel.currentAngle, wheel.iconBitmap.getWidth() / 2,
                wheel.iconBitmap.getHeight() / 2);
        canvas.drawBitmap(wheel.iconBitmap, 0, 0, wheel.iconPaint);
    }
}
