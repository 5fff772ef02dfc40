/*
 * Lets the shared executor run a file-scheme request's read off the caller's thread, calling back
 * with fromJs false, whereas the synchronous path runs the same read with fromJs true.
 */
package cn.brivovia.gamemanager.bridge.xhr;

import android.webkit.WebView;

import cn.brivovia.gamemanager.memcache.ExpiringCache;

class FileLoadTask implements Runnable {
	final XhrRequest owner;
	final String url;
	final ExpiringCache cache;
	final int cacheTime;
	final WebView view;

    FileLoadTask(XhrRequest owner, String url, ExpiringCache cache, int cacheTime, WebView view) {
        this.owner = owner;
        this.url = url;
        this.cache = cache;
        this.cacheTime = cacheTime;
        this.view = view;
    }
    
    @Override
    public void run() {
        owner.loadFromFile(url, cache, cacheTime, view, false);
    }// end run
}
