/*
 * Loads the upgrade list on the calling thread, then queues a RefreshFinishRunnable on the UI
 * thread so the views update only after loading ends.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.util.ThreadUtil;

class RefreshRunnable implements Runnable {
	final MyGamesUpgradePage owner;
	
	RefreshRunnable(MyGamesUpgradePage owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.loadUpgradeList();
		
		ThreadUtil.runOnUiThread(new RefreshFinishRunnable(this));
	}
}
