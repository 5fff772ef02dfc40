/*
 * Runnable that scanDirectory posts to the UI thread to hand one found item to the page's
 * addApkItem.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.model.AppInfo;

class AddApkTask implements Runnable {

	final DownloadedPkgsPage page;
	final AppInfo item;

	AddApkTask(DownloadedPkgsPage page, AppInfo item) {
		this.page = page;
		this.item = item;
	}

	@Override
	public void run() {
		page.addApkItem(item);
	}
}
