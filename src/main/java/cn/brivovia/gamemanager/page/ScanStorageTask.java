/*
 * Background job started by startScan. It scans external storage recursively from its root and
 * then posts ScanDoneTask to the UI thread, which also happens when the scan was stopped early.
 */
package cn.brivovia.gamemanager.page;

import android.os.Environment;

import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.util.ThreadUtil;

class ScanStorageTask implements Runnable {

	final DownloadedPkgsPage page;

	ScanStorageTask(DownloadedPkgsPage page) {
		this.page = page;
	}

	@Override
	public void run() {
		page.scanDirectory(Environment.getExternalStorageDirectory());
		Logger.verbose("=-----------------------------------------------------" + page.apkInfoCache.toString());
		ThreadUtil.runOnUiThread(new ScanDoneTask(this));
	}
}
