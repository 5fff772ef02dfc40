/*
 * Stores the boolean that uploadDeviceInfo returns under pref_posted_device_specs, records the
 * current time as the init time, and saves the installed version name. Each preference edit is
 * committed on its own.
 */
package cn.brivovia.gamemanager;

import java.util.Date;

import cn.brivovia.gamemanager.util.AppInfoUtil;

class PostDeviceSpecsTask implements Runnable {
	final BrivoViaClientApplication app;

	PostDeviceSpecsTask(BrivoViaClientApplication app) {
		this.app = app;
	}

	@Override
	public void run() {
		app.prefs.edit().putBoolean("pref_posted_device_specs", app.uploadDeviceInfo())
				.commit();
		app.recordInitTime(new Date().getTime());
		app.prefs
				.edit()
				.putString("pref_init_version_name",
						AppInfoUtil.getVersionName(BrivoViaClientApplication.instance)).commit();
	}
}
