/*
 * Runs on the UI thread after a scan ends. It hides the scanning views, refreshes the empty and
 * edit states, turns long clicks back on, saves apkInfoCache to preferences, and then marks the
 * page idle and not scanning.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

class ScanDoneTask implements Runnable {

	final ScanStorageTask scanTask;

	ScanDoneTask(ScanStorageTask scanTask) {
		this.scanTask = scanTask;
	}

	@Override
	public void run() {
		scanTask.page.refreshEmptyState();
		scanTask.page.mScanningView.setVisibility(View.GONE);
		scanTask.page.mSpinner.setVisibility(View.GONE);
		scanTask.page.updateEditEnabled();
		scanTask.page.mListView.setLongClickable(true);
		scanTask.page.app.getPrefs().edit().putString(DownloadedPkgsPage.apkInfoCacheKey, scanTask.page.apkInfoCache.toString()).commit();
		scanTask.page.idle = true;
		scanTask.page.mScanning = false;

	}
}
