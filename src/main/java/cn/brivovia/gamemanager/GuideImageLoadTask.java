/*
 * Applies the images that UserGuideActivity.loadGuideImages decoded to the guide screen's views,
 * and is posted with ThreadUtil.runOnUiThread. It sets the start button and the tiled background,
 * then builds the page views. It removes the splash last, so the guide is in place before the
 * splash goes.
 */
package cn.brivovia.gamemanager;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

class GuideImageLoadTask implements Runnable {
	final UserGuideActivity activity;
	final Bitmap startBitmap;
	final BitmapDrawable backgroundDrawable;
	final BitmapDrawable offDotDrawable;
	final BitmapDrawable onDotDrawable;
	final String[] items;
	final String guideDir;

	GuideImageLoadTask(UserGuideActivity activity, Bitmap startBitmap,
			BitmapDrawable backgroundDrawable, BitmapDrawable offDotDrawable,
			BitmapDrawable onDotDrawable, String[] items, String guideDir) {
		this.activity = activity;
		this.startBitmap = startBitmap;
		this.backgroundDrawable = backgroundDrawable;
		this.offDotDrawable = offDotDrawable;
		this.onDotDrawable = onDotDrawable;
		this.items = items;
		this.guideDir = guideDir;
	}

	@Override
	public void run() {
		activity.goButton.setImageBitmap(startBitmap);
		activity.userGuideFrame.setBackgroundDrawable(backgroundDrawable);
		// The page dots are replaced only when both dot images were found. If either is missing,
		// the indicator keeps its own dot drawable and item count.
		if (offDotDrawable != null && onDotDrawable != null) {
			TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
					offDotDrawable, onDotDrawable });
			activity.pageIndicator.setDotDrawable(drawable);
			activity.pageIndicator.setItemCount(items.length);
		}
		activity.showGuideItems(guideDir, items);
		activity.releaseSplash();
	}
}
