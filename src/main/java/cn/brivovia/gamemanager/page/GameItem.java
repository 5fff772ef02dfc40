/*
 * Row model for the upgrade list that pairs an installed package with its download task. It also
 * holds a label the adapter caches on first bind and an optional per-row state.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;

public class GameItem {
	final MyGamesUpgradePage page;
	public InstalledPackage packageData;
	public DownloadTask downloadInfo;
	public CharSequence label;
	public ItemState state;

	public GameItem(final MyGamesUpgradePage page, final InstalledPackage packageData, final DownloadTask downloadInfo) {
		this.page = page;
		this.downloadInfo = null;
		this.packageData = packageData;
		this.downloadInfo = downloadInfo;
	}
}
