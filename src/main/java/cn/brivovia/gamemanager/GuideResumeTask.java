/*
 * Started from onCreate through ThreadUtil.runInBackground. It initializes the application, then
 * runs the guide on a fresh start, or, when state was restored, only posts GuideShowTask to remove
 * the splash.
 */
package cn.brivovia.gamemanager;

import android.os.Bundle;

import cn.brivovia.gamemanager.util.ThreadUtil;

class GuideResumeTask implements Runnable {
	final UserGuideActivity activity;
	final Bundle savedState;

	GuideResumeTask(UserGuideActivity activity, Bundle savedState) {
		this.activity = activity;
		this.savedState = savedState;
	}

	@Override
	public void run() {
		activity.app.initialize();
		if (savedState == null) {
			activity.app.getStatsReporter().addStat("startup```");
			activity.showGuide();
		} else {
			ThreadUtil.runOnUiThread(new GuideShowTask(this));
		}
	}
}
