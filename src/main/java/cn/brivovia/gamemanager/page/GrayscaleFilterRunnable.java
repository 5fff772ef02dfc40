/*
 * Runs on the UI thread for a GrayscaleIconRunnable: it desaturates that runnable's icon with a
 * zero-saturation colour matrix and sets it as the target view's background.
 */
package cn.brivovia.gamemanager.page;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

class GrayscaleFilterRunnable implements Runnable {
	final GrayscaleIconRunnable task;
	
	GrayscaleFilterRunnable(GrayscaleIconRunnable task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Mutating first keeps the filter from spreading to other drawables that share this icon's
		// state.
		task.icon.mutate();
		
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);   
		 
		ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
		task.icon.setColorFilter(colorMatrixFilter);
		
		task.target.setBackgroundDrawable(task.icon);
	}
}
