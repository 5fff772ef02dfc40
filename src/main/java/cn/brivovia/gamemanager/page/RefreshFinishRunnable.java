/*
 * UI-thread tail of RefreshRunnable: rebinds the upgrade page's groups, refreshes its views, then
 * posts the upgrade count.
 */
package cn.brivovia.gamemanager.page;

class RefreshFinishRunnable implements Runnable {
	final RefreshRunnable owner;
	
	RefreshFinishRunnable(RefreshRunnable owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.owner.bindGroups();
		owner.owner.refreshViews();
		owner.owner.postUpgradeCount();
	}
}
