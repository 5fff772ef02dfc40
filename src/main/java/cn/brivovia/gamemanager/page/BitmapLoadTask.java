/*
 * Runnable that decodes the image file at path, scaled to the page's square icon size, and puts
 * the result into the row's image view; RecommendGamesAdapter.loadBitmapAsync posts it to the UI
 * thread.
 */
package cn.brivovia.gamemanager.page;

import android.graphics.Bitmap;

import cn.brivovia.game1.ui.RecyclingImageView;
import cn.brivovia.gamemanager.util.BitmapUtils;

class BitmapLoadTask implements Runnable
{
	final RecommendGamesAdapter adapter;
	final String path;
	final RecyclingImageView view;
	
	BitmapLoadTask(RecommendGamesAdapter adapter, String str, RecyclingImageView v) {
		this.adapter = adapter;
		path = str;
		view = v;
	}
	
	@Override
	public void run()
	{
		Bitmap _bitmap = BitmapUtils.decodeSampledBitmap(path, adapter.page.iconSize, adapter.page.iconSize);
		// A failed decode returns null and leaves the view's current image in place.
		if (_bitmap != null) {
				view.setImageBitmap(_bitmap);
		}
	}
}
