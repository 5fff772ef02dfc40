/*
 * Finishes an image fetch once ApiClient reports the download. It moves the temporary file to its
 * cache path, rewriting .gif targets as PNG data, records the path as cached, clears it from
 * pending and tells the page through a JavaScript call. On error it deletes the temporary file and
 * clears both map entries, so a later request can try again.
 */
package cn.brivovia.gamemanager.install;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.network.ProgressListener;
import cn.brivovia.gamemanager.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

class ImageDownloadCallback implements ProgressListener {

	final ImageCache cache;
	private BrowserTab tab;
	private File tempFile;
	private String targetPath;
	private String url;

	public ImageDownloadCallback(ImageCache imageCache, String imageUrl, File tmpFile, String localCacheKey, BrowserTab view) {
		this.cache = imageCache;
		this.url = imageUrl;
		this.tempFile = tmpFile;
		this.targetPath = localCacheKey;
		this.tab = view;
	}

	/**
	 * Progress is ignored; only completion and failure are acted on.
	 */
	@Override
	public void onProgress(long totalSize, long downloadSize) {

	}

	@Override
	public void onComplete() {

		// A .gif target is decoded and written back as PNG data under the same .gif name.
		if (targetPath.toLowerCase().endsWith(".gif")) {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
				// PNG is lossless, so the quality argument of 0 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, new FileOutputStream(targetPath));

				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}

				//删除tmp文件
				new File(tempFile.getAbsolutePath()).delete();
			} catch (Exception e) {
				// If decoding or writing fails, for example when decodeFile returns null, the raw
				// download is copied unchanged instead.
				FileUtil.copyFile(tempFile.getAbsolutePath(), targetPath);
			}
		} else {
			FileUtil.copyFile(tempFile.getAbsolutePath(), targetPath);
			tempFile.delete();
		}
		// Marks the file as available so later loadImage calls skip it, and frees the key for
		// future fetches.
		cache.cachedPaths.put(targetPath, "");
		cache.pendingPaths.remove(targetPath);
		// The page knows the image by its local name and loads it by file URL, as ImageCache sends it.
		final String currentImageName = new File(targetPath).getName();
		JsBridgeCalls.executeScript(tab, "BrivoViaClient.onSetImage('" + currentImageName + "','file://" + targetPath + "')", false);
	}

	@Override
	public void onError(Exception e) {
		// Clearing both entries lets the next loadImage for this key queue a new fetch.
		tempFile.delete();
		cache.cachedPaths.remove(targetPath);
		cache.pendingPaths.remove(targetPath);
	}

}
