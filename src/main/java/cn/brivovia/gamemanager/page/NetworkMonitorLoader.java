/*
 * Background job that reads the monitored apps from the database and keeps only packages still
 * known as installed games. It then posts the filtered list to the UI thread through
 * NetworkMonitorUpdater.
 */
package cn.brivovia.gamemanager.page;

import java.util.ArrayList;
import java.util.List;

import cn.brivovia.gamemanager.model.MonitorItem;
import cn.brivovia.gamemanager.install.GameInfoManager;
import cn.brivovia.gamemanager.util.ThreadUtil;

class NetworkMonitorLoader implements Runnable {
	/** 外部类 */
	final NetworkMonitorPage page;

	NetworkMonitorLoader(NetworkMonitorPage page) {
		this.page = page;
	}

	@Override
	public void run() {
		List monitorApps = page.dataManager.getNetworkMonitorApps();
		List apps = new ArrayList();

		GameInfoManager gameInfo = page.app.getGameInfoManager();

		for (MonitorItem item : (List<MonitorItem>) monitorApps) {
			if (gameInfo.getInstalledGame(item.packageName) != null) {
				apps.add(item);
			}
		}
		// Only the filtered copy is passed on; the source list is emptied once it has been read.
		monitorApps.clear();

		ThreadUtil.runOnUiThread(new NetworkMonitorUpdater(this, apps));
	}

}
