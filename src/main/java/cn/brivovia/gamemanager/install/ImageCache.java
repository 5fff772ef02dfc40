/*
 * Serves web images to browser tabs from a local directory and fetches missing ones in the
 * background. The page asks for an image by a URI whose path is the local file and whose query
 * parameters name a source URL and an optional backup file. loadImage either answers at once
 * through a JavaScript callback when the backup is cached, or queues an ImageFetchTask whose
 * ImageDownloadCallback stores the file and notifies the page. cachedPaths and pendingPaths, keyed
 * by absolute path, are shared with those tasks and with CacheDirObserver, which drops entries
 * when files are deleted.
 */
package cn.brivovia.gamemanager.install;

import android.net.Uri;
import android.os.FileObserver;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.network.ProgressListener;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCache {

	BrivoViaClientApplication app;

	/**
	 * Absolute paths of finished image files; values are always empty strings, so the map acts as
	 * a concurrent set.
	 */
	final ConcurrentHashMap cachedPaths = new ConcurrentHashMap();
	/**
	 * Keys whose fetch is queued or running; the entry is removed when the download completes,
	 * fails or is skipped.
	 */
	final ConcurrentHashMap pendingPaths = new ConcurrentHashMap();
	private ExecutorService executor;
	private CacheDirObserver cacheObserver;

	public ImageCache() {
		initCache();
		// One pool of five threads runs both image fetches and downloadFile tasks.
		executor = Executors.newFixedThreadPool(5);
	}

	/**
	 * Seeds cachedPaths with the files already in the image directory and starts watching it.
	 * Failures are printed; watching starts only when the directory was obtained.
	 */
	private void initCache () {
		this.app = BrivoViaClientApplication.getInstance();

		TmpFileFilter tmpFileFilter = new TmpFileFilter(this);
		File sdcardDir = null;

		try {
			sdcardDir = AppEnvironmentUtil.getWebImagesDir(this.app);
			// The filter skips .tmp files, which are downloads still in progress.
			String[] files = sdcardDir.list(tmpFileFilter);
			String sdcardDirPath = sdcardDir.getAbsolutePath();

			for (int i = 0; i < files.length; i++) {
				// Keys take the form dir + "/" + name, the same form CacheDirObserver removes and
				// loadImage looks up.
				cachedPaths.put(sdcardDirPath + "/" + files[i], "");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (sdcardDir != null) {
			try {
				// Only deletions are watched; new files are added to cachedPaths by
				// ImageDownloadCallback.
				this.cacheObserver = new CacheDirObserver(this, sdcardDir.getAbsolutePath(), FileObserver.DELETE | FileObserver.DELETE_SELF);
				this.cacheObserver.startWatching();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * path is the source URL and tmpPath the destination file; the order is swapped when the task
	 * is built.
	 */
	public void downloadFile(String path, String tmpPath, ProgressListener listerner) {
		executor.execute(new FileDownloadTask(this, tmpPath, path, listerner));
	}

	/**
	 * Does nothing when the path lies outside the image directory or is already cached, so the
	 * page is only called back for images it still lacks.
	 */
	public void loadImage(String imageUrl, BrowserTab view) {
		final Uri imageUri = Uri.parse(imageUrl);
		final String localCacheKey = imageUri.getPath();

		if (localCacheKey != null && isInCacheDir(localCacheKey) && !cachedPaths.containsKey(localCacheKey)) {
			// Keeps the directory with its trailing slash, so for /x/img/a.png this gives /x/img/
			// and a backup name can be appended directly.
			final String localCachePath = localCacheKey.substring(0, localCacheKey.lastIndexOf('/') + 1);
			final String localCacheFolderUrl = "file://" + localCachePath;
			final String BakImageName = imageUri.getQueryParameter("filebak");
			final String currentImageName = imageUri.getLastPathSegment();

			// A cached backup named by filebak is shown at once under the requested name, and no
			// fetch starts.
			if (BakImageName != null && cachedPaths.containsKey(localCachePath + BakImageName)) {
				JsBridgeCalls.executeScript(view, "BrivoViaClient.onSetImage('" + currentImageName + "','" + localCacheFolderUrl + BakImageName + "')", false);
			} else {
				// A repeat request for a key that is already being fetched starts no second
				// download; PendingImageTask is posted to the UI thread instead.
				if (pendingPaths.containsKey(localCacheKey)) {
					ThreadUtil.runOnUiThread(new PendingImageTask(this, localCacheKey, view, currentImageName));
				} else {
					// The key is marked pending before the task is queued, so a repeat call made
					// before the task starts is caught by the check above.
					pendingPaths.put(localCacheKey, "");
					executor.execute(new ImageFetchTask(this, localCacheKey, imageUri, view));
				}
			}
		}
	}

	/**
	 * Both paths are resolved canonically, so ".." segments or links cannot place a key outside
	 * the directory; any error counts as outside.
	 */
	private boolean isInCacheDir(String path) {
		try {
			File baseDir = AppEnvironmentUtil.getWebImagesDir(this.app);
			if (baseDir == null) {
				return false;
			}
			String basePath = baseDir.getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling such as /x/img2 from matching the base
			// /x/img.
			return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
