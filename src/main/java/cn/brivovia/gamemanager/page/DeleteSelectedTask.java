/*
 * Background half of a multi-row unfollow: maps each checked position to its snapshot, cancels
 * that game's notification, logs a stat, then removes all collected snapshots from the game list
 * in one locked step and posts DeleteSelectedDoneTask. The result of cancelNotification is not
 * checked here.
 */
package cn.brivovia.gamemanager.page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import cn.brivovia.gamemanager.interest.InterestGameNotifier;
import cn.brivovia.gamemanager.page.auxiliary.PageSnapshot;
import cn.brivovia.gamemanager.util.ThreadUtil;

class DeleteSelectedTask implements Runnable {
	final MyInterestedGamePage page;

	DeleteSelectedTask(MyInterestedGamePage page) {
		this.page = page;
	}

	@Override
	public void run() {
		List checkList = page.selectionHelper.getCheckedPositions();
		List selectedGames = new ArrayList();
		Iterator iterator = checkList.iterator();
		while (iterator.hasNext()) {
			int position = ((Integer) iterator.next()).intValue();
			// Positions are resolved before anything is removed, so each index still points at the
			// row the user checked.
			PageSnapshot game = page.adapter.getGame(position);
			InterestGameNotifier.getInstance().cancelNotification(
					page.context, game.page.gameId);
			selectedGames.add(game);
			page.statsManager.addStat(
					new StringBuilder().append("btn_unbookonlinegame`wdgz`")
							.append(game.page.gameId).append("`").toString());
		}
		synchronized (MyInterestedGamePage.dataLock) {
			page.gameList.removeAll(selectedGames);
		}
		ThreadUtil.runOnUiThread(new DeleteSelectedDoneTask(this));
	}
}
