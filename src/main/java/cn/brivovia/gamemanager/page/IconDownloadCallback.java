/*
 * Progress listener for one recommended game's icon download. Progress and errors are ignored. On
 * completion it asks the adapter to show the saved file and marks the game's JSON item as
 * downloaded.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.game1.ui.RecyclingImageView;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.network.ProgressListener;

import org.json.JSONObject;

class IconDownloadCallback implements ProgressListener
{
	final RecommendGamesAdapter adapter;
	final String path;
	final RecyclingImageView view;
	final JSONObject object;
	IconDownloadCallback(RecommendGamesAdapter adapter, final String path, final RecyclingImageView v, JSONObject obj) {
		this.adapter = adapter;
		this.path = path;
		view = v;
		object = obj;
	}
	
	@Override
	public void onProgress(long progress, long max) {
		
	}
	
	@Override
	public void onError(Exception e) {
		
	}
	
	@Override
	public void onComplete() {
		Logger.verbose("recommend>>>>>onComplete>"
				+ path);
		adapter.loadBitmapAsync(view, path);
		try {
			// With imgDownloaded set next to the imgLocalPath stored before the download, the next
			// getView for this item takes the local-file branch of loadIcon.
			object.put("imgDownloaded", true);
		} catch (Exception obj) {
			
		}
		
	}
}
