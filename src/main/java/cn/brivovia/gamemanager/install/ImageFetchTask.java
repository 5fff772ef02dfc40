/*
 * Downloads one requested image on ImageCache's thread pool. The source URL comes from the request
 * URI's url query parameter, and the bytes go to a sibling file named key + ".tmp".
 * ImageDownloadCallback then moves the file into place and notifies the page. When there is no
 * source URL or no network, the key is only removed from pendingPaths.
 */
package cn.brivovia.gamemanager.install;

import android.net.Uri;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.util.NativeUtil;

import java.io.File;
import java.io.FileOutputStream;

class ImageFetchTask implements Runnable {

	final ImageCache cache;
	final String key;
	final Uri uri;
	final BrowserTab tab;

	ImageFetchTask(ImageCache imageCache, String localCacheKey, Uri imageUri, BrowserTab view) {
		this.cache = imageCache;
		this.key = localCacheKey;
		this.uri = imageUri;
		this.tab = view;
	}

	@Override
	public void run() {
		try {
			// The temporary file sits next to its target, for example /x/img/a.png.tmp, so
			// TmpFileFilter keeps it out of the startup scan.
			final File tmpFilePath = new File(this.key + ".tmp");
			if (!NativeUtil.fileExists(tmpFilePath.getParent())) {
				tmpFilePath.getParentFile().mkdirs();
			}
			final String imageUrl = this.uri.getQueryParameter("url");
			if (imageUrl != null && this.cache.app.getNetworkType() != NetworkType.UNAVAILABLE) {
				final File tmpFile = tmpFilePath;
				final String tmpFilePathString = tmpFile.getAbsolutePath();
				FileOutputStream fileOutputStream = new FileOutputStream(tmpFilePathString);
				ImageDownloadCallback imageDowCallback = new ImageDownloadCallback(this.cache, imageUrl, tmpFile, this.key, this.tab);

				// Completion or failure is reported to imageDowCallback, which updates both maps
				// for the key.
				ApiClient.download(imageUrl, fileOutputStream, 3, imageDowCallback);
			} else {
				this.cache.pendingPaths.remove(this.key);
			}
		} catch (Exception e) {
			// Exceptions are only printed, and pendingPaths is not changed here.
			e.printStackTrace();
		}
	}

}
