/*
 * Initializes the application on the running thread, then posts MainStartCallTask with
 * ThreadUtil.runOnUiThread, so initNormal only runs after initialize has returned.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.util.ThreadUtil;

class MainStartTask implements Runnable {

	final boolean fromIntent;
	final MainActivity mainActivity;

	MainStartTask(MainActivity mainActivity, boolean fromIntent) {
		this.mainActivity = mainActivity;
		this.fromIntent = fromIntent;
	}

	@Override
	public void run() {
		mainActivity.app.initialize();
		ThreadUtil.runOnUiThread(new MainStartCallTask(this));
	}
}
