/*
 * A BitmapDrawable that counts how many places display or preload it, and recycles its bitmap once
 * both counts reach zero.
 */
package cn.brivovia.gamemanager.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A drawable that automatically recycles derived decoded bitmap when no longer being used
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int preloadCount = 0;
    private int displayCount = 0;

    /**
     * Becomes true on the first display and never resets, so a bitmap that was only ever preloaded
     * is not recycled.
     */
    private boolean recycleAllowed;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Increase or decrease display count
     */
    public void setDisplayed(boolean displayed) {
        synchronized (this) {
            if (displayed) {
                displayCount++;
                recycleAllowed = true;
            } else {
                displayCount--;
            }
        }
        // Example: shown once and preloaded once, then hidden, gives display 0 and preload 1, so
        // the bitmap is kept; ending the preload then recycles it.
        recycleIfUnused();
    }

    /**
     * Increase or decrease preload count
     */
    public void setPreloading(boolean preloading) {
        synchronized (this) {
            if (preloading) {
                preloadCount++;
            } else {
                preloadCount--;
            }
        }
        recycleIfUnused();
    }

    private synchronized void recycleIfUnused() {
        // isBitmapValid stops a null or already recycled bitmap from being recycled.
        if (preloadCount <= 0 && displayCount <= 0 && recycleAllowed && isBitmapValid()) {
            getBitmap().recycle();
        }
    }

    private synchronized boolean isBitmapValid() {
        Bitmap bitmap = getBitmap();
        return (bitmap != null && !bitmap.isRecycled());
    }
}
