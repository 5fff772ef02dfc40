/*
 * Calls initNormal on the held task's activity, passing that task's fromIntent flag.
 */
package cn.brivovia.gamemanager;

class MainStartCallTask implements Runnable {

	final MainStartTask task;

	MainStartCallTask(MainStartTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.mainActivity.initNormal(task.fromIntent);
	}
}
