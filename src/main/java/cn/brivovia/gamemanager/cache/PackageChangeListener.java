/*
 * Runs a memory check when a parameter change names a package that the game info manager counts as
 * a game candidate, unless the memory-clear preference is turned off.
 */
package cn.brivovia.gamemanager.cache;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.service.LaunchMonitor;

/**
 * listen to packageChange-启动游戏
 */
class PackageChangeListener extends LaunchMonitor {
	final MemoryCleaner cleaner;

	PackageChangeListener(MemoryCleaner cleaner) {
		this.cleaner = cleaner;
	}

	@Override
	public void onParamChanged(String packageName, String data) {
		// Package names containing com.google.android are ignored outright, and the preference
		// counts as on when it is unset.
		if (packageName != null && !packageName.contains("com.google.android")) {
			BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
			if (app.getGameInfoManager().isGameCandidate(packageName)
					&& app.getPrefs().getBoolean(
							"pref_memory_clear", true)) {
				this.cleaner.checkMemory(app, app.getStatsReporter());
			}
		}
	}

	@Override
	public void onReport(String packageName, long start, long end) {
	}
}
