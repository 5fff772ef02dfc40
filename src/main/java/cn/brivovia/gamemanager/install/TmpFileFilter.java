/*
 * Lets ImageCache's startup scan skip downloads still in progress by accepting every file name
 * except those ending in ".tmp".
 */
package cn.brivovia.gamemanager.install;

import java.io.File;
import java.io.FilenameFilter;

class TmpFileFilter implements FilenameFilter {

	final ImageCache cache;

	TmpFileFilter(ImageCache imageCache) {
		this.cache = imageCache;
	}

	@Override
	public boolean accept(File dir, String filename) {
		return !filename.endsWith(".tmp");
	}
}
