/*
 * Runs on ImageCache's thread pool to stream a URL into a file at a given path, creating missing
 * parent directories first and reporting progress to the caller's listener.
 */
package cn.brivovia.gamemanager.install;

import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.network.ProgressListener;
import cn.brivovia.gamemanager.util.NativeUtil;

import java.io.File;
import java.io.FileOutputStream;

class FileDownloadTask implements Runnable {

	final ImageCache cache;
	final String path;
	final String url;
	final ProgressListener listener;

	/**
	 * path is the destination file and url the source; ImageCache.downloadFile passes its tmpPath
	 * and path in that order.
	 */
	FileDownloadTask(ImageCache imageCache, String path, String url, ProgressListener listener) {
		this.cache = imageCache;
		this.path = path;
		this.url = url;
		this.listener = listener;
	}

	@Override
	public void run() {
		// Exceptions are printed and swallowed here, so the pool thread keeps running.
		try {
			final File tmpFilePath = new File(path);
			if (!NativeUtil.fileExists(tmpFilePath.getParent())) {
				tmpFilePath.getParentFile().mkdirs();
			}

			ApiClient.download(url, new FileOutputStream(path), 5, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
