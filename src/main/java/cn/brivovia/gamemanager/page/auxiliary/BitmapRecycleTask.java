/*
 * Deferred task that recycles the two slice bitmaps collected when the menu hides. Either may be
 * null, and an already recycled one is skipped, so running it twice does no harm.
 */
package cn.brivovia.gamemanager.page.auxiliary;

import android.graphics.Bitmap;

class BitmapRecycleTask implements Runnable {
    final Bitmap topBitmap;
    final Bitmap bottomBitmap;
    final SlideMenuController slideMenu;

    BitmapRecycleTask(SlideMenuController controller, Bitmap topBitmap, Bitmap bottomBitmap) {
        slideMenu = controller;
        this.topBitmap = topBitmap;
        this.bottomBitmap = bottomBitmap;
    }

    @Override
    public void run() {
        if (topBitmap != null && !topBitmap.isRecycled()) {
            topBitmap.recycle();
        }
        if (bottomBitmap != null && !bottomBitmap.isRecycled()) {
            bottomBitmap.recycle();
        }
    }
}
