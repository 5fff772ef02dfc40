/*
 * Decodes an image file, sampled to the slideshow ViewPager's size, and shows it in one ImageView;
 * SlideShowPage.loadFromFile runs it through ThreadUtil.runOnUiThread.
 */
package cn.brivovia.gamemanager.page;

import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.brivovia.gamemanager.util.BitmapUtils;

class LocalImageLoadTask implements Runnable {
    final SlideShowPage owner;
    final String path;
    final ImageView view;

    LocalImageLoadTask(SlideShowPage slideShowPage, String imagePath, ImageView imageView) {
        this.owner = slideShowPage;
        this.path = imagePath;
        this.view = imageView;
    }

    @Override
    public void run() {
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(this.path, this.owner.viewPager.getWidth(), this.owner
                .viewPager.getHeight());
        if (bitmap != null) {
            // In full-screen mode a landscape bitmap (wider than tall) is turned 90 degrees, then
            // fitted to the window's visible frame.
            if (this.owner.fullScreen) {
                Bitmap shown = bitmap;
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    shown = BitmapUtils.rotateBitmap(bitmap, 90, true);
                }

                this.view.setImageBitmap(BitmapUtils.scaleAndCropBitmap(this.owner.visibleFrame, shown, false,
                        true));
            } else {
                this.view.setImageBitmap(bitmap);
            }
            // False marks a real bitmap, which SlideShowPage.onDestroy recycles; a null decode
            // leaves the placeholder and its true tag.
            this.view.setTag(false);
        }
    }
}
