/*
 * Scans the installed games with the application's game info manager, then starts its sync.
 */
package cn.brivovia.gamemanager;

class AppInitTask implements Runnable {
	final BrivoViaClientApplication app;

	AppInitTask(BrivoViaClientApplication app) {
		this.app = app;
	}

	@Override
	public void run() {
		app.gameInfoManager.scanInstalledGames();
		app.gameInfoManager.startSync();
	}
}
