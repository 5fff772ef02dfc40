/*
 * UI thread step that installs the filtered list on the page and builds a fresh MonitorAdapter
 * over it. It shows the empty notice only when the list has no rows.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

import java.util.List;

class NetworkMonitorUpdater implements Runnable {
	/** 外部类 */
	final NetworkMonitorLoader loader;
	final List apps;

	NetworkMonitorUpdater(NetworkMonitorLoader loader, List apps) {
		this.loader = loader;
		this.apps = apps;
	}

	@Override
	public void run() {
		loader.page.apps = apps;
		loader.page.adapter = new MonitorAdapter(loader.page);
		loader.page.appListView.setAdapter(loader.page.adapter);
		if (loader.page.apps.size() == 0) { // 无用户流量统计数据
			loader.page.emptyNotice.setVisibility(View.VISIBLE);
		} else {
			loader.page.emptyNotice.setVisibility(View.GONE);
		}
	}

}
