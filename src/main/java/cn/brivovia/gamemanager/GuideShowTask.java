/*
 * Removes the splash of the activity held by the given GuideResumeTask.
 */
package cn.brivovia.gamemanager;

class GuideShowTask implements Runnable {
	final GuideResumeTask task;

	GuideShowTask(GuideResumeTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.releaseSplash();
	}
}
