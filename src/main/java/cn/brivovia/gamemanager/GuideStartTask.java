/*
 * Opens MainActivity with the activity's own launching intent and fromGuide false, so no guide
 * stat is logged.
 */
package cn.brivovia.gamemanager;

class GuideStartTask implements Runnable {
	final UserGuideActivity activity;

	GuideStartTask(UserGuideActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.openMainActivity(null, false);
	}
}
