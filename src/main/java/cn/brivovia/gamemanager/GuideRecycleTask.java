/*
 * Frees the guide screen's images after the user has left it. It drops the frame's background and,
 * for each page, detaches the image before recycling its bitmap.
 */
package cn.brivovia.gamemanager;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import cn.brivovia.game1.R;

class GuideRecycleTask implements Runnable {
	final UserGuideActivity activity;

	GuideRecycleTask(UserGuideActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.userGuideFrame != null) {
			activity.userGuideFrame.setBackgroundDrawable(null);
		}
		if (activity.guideItems != null) {
			for (Object object : activity.guideItems) {
				View item = (View) object;
				ImageView image = (ImageView) item.findViewById(R.id.image);
				Drawable drawable = image.getDrawable();
				// Clearing the view first keeps it from drawing a recycled bitmap, and bitmaps
				// that are already recycled are skipped.
				image.setImageBitmap(null);
				if (drawable != null && drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
		}
	}
}
