/*
 * Background half of a single-row unfollow, started from a row's delete button after the user
 * confirms.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.interest.InterestGameNotifier;
import cn.brivovia.gamemanager.page.auxiliary.PageSnapshot;
import cn.brivovia.gamemanager.util.ThreadUtil;

class DeleteItemTask implements Runnable {
	final MyInterestedGamePage page;
	final PageSnapshot item;

	DeleteItemTask(MyInterestedGamePage page, PageSnapshot item) {
		this.page = page;
		this.item = item;
	}

	@Override
	public void run() {
		// The row leaves the list only when cancelNotification returns true, but the done task is
		// posted either way, so the loading dialog is still dismissed and the DELETE listener
		// restored when nothing was removed.
		if (InterestGameNotifier.getInstance().cancelNotification(page.context,
				item.page.gameId)) {
			page.statsManager.addStat(new StringBuilder()
					.append("btn_unbookonlinegame`wdgz`").append(
							item.page.gameId).append("`").toString());
			synchronized (MyInterestedGamePage.dataLock) {
				page.gameList.remove(item);
			}
		}
		ThreadUtil.runOnUiThread(new DeleteItemDoneTask(this));
	}
}
