/*
 * Keeps ImageCache's set of cached paths in step with the image directory on disk, reacting to
 * files deleted inside it and to deletion of the directory itself.
 */
package cn.brivovia.gamemanager.install;

import android.os.FileObserver;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

class CacheDirObserver extends FileObserver {

	private String dirPath;
	final ImageCache cache;

	public CacheDirObserver(ImageCache imageCache, String path, int mask) {
		super(path, mask);
		this.cache = imageCache;
		dirPath = path;
	}

	@Override
	public void onEvent(int event, String path) {
		// path is relative to the watched directory, so it is joined to dirPath to match the
		// absolute keys that ImageCache stores.
		if (event == FileObserver.DELETE) {
			cache.cachedPaths.remove(dirPath + "/" + path);
		} else if (event == FileObserver.DELETE_SELF) {
			cache.cachedPaths.clear();
			stopWatching();
			AppEnvironmentUtil.getWebImagesDir(BrivoViaClientApplication.getInstance());
			startWatching();
		}
	}
}
