/*
 * Carries an icon and its target view, and from any thread hands the grayscale work to a
 * GrayscaleFilterRunnable on the UI thread, where view changes must happen.
 */
package cn.brivovia.gamemanager.page;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.brivovia.gamemanager.util.ThreadUtil;

class GrayscaleIconRunnable implements Runnable {
	final MyGamesUpgradePage owner;
	final Drawable icon;
	final ImageView target;
	
	GrayscaleIconRunnable(MyGamesUpgradePage owner, Drawable icon, ImageView target) {
		this.owner = owner;
		this.icon = icon;
		this.target = target;
	}

	@Override
	public void run() {
		ThreadUtil.runOnUiThread(new GrayscaleFilterRunnable(this));
	}
}
