/*
 * One row of the My Games list: an optional installed package and an optional download task, plus
 * a percentage used for state 6 and a display label the adapter caches.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;

public class GameListItem
{
	final MyGamesPage owner;
	
	public InstalledPackage installedApp;
	public DownloadTask downloadTask;
	public int progress;
	public CharSequence label;
	public int rank;
	
	public GameListItem(MyGamesPage owner, InstalledPackage installedApp, DownloadTask downloadTask)
	{
		this.owner = owner;
		this.installedApp = installedApp;
		this.downloadTask = downloadTask;
	}
}
