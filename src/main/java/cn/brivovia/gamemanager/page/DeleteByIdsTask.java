/*
 * Off the UI thread, drops from the page's game list each snapshot whose game id is in the given
 * list, then posts the redraw back to the UI thread.
 */
package cn.brivovia.gamemanager.page;

import java.util.ArrayList;
import java.util.List;

import cn.brivovia.gamemanager.page.auxiliary.PageSnapshot;
import cn.brivovia.gamemanager.util.ThreadUtil;

class DeleteByIdsTask implements Runnable {
	final MyInterestedGamePage page;
	final List ids;

	DeleteByIdsTask(MyInterestedGamePage page, List ids) {
		this.page = page;
		this.ids = ids;
	}

	@Override
	public void run() {
		// Matches are collected first and removed in one locked step afterwards, so rows do not
		// shift while the adapter is scanned; an id with no matching row adds nothing.
		List itemsToDelete = new ArrayList();
		for (int i = 0; i < ids.size(); i++) {
			int deleteId = ((Integer) ids.get(i)).intValue();
			int count = page.adapter.getCount();
			for (int j = 0; j < count; j++) {
				PageSnapshot game = page.adapter.getGame(j);
				if (deleteId == game.page.gameId) {
					itemsToDelete.add(game);
				}
			}
		}
		synchronized (MyInterestedGamePage.dataLock) {
			page.gameList.removeAll(itemsToDelete);
		}
		ThreadUtil.runOnUiThread(new DeleteByIdsDoneTask(this));
	}
}
