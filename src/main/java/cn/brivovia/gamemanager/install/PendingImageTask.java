/*
 * Carries the cache, key, browser tab and page-side file name of an image request that arrives
 * while the same key is still pending; ImageCache posts it to the UI thread.
 */
package cn.brivovia.gamemanager.install;

import cn.brivovia.game1.browser.BrowserTab;

class PendingImageTask implements Runnable {

	final ImageCache cache;
	final String key;
	final BrowserTab tab;
	final String fileName;

	PendingImageTask(ImageCache imageCache, String localCacheKey, BrowserTab view, String currentImageName) {
		this.cache = imageCache;
		this.key = localCacheKey;
		this.tab = view;
		this.fileName = currentImageName;
	}

	@Override
	public void run() {
	}

}
