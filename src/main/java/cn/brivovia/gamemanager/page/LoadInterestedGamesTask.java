/*
 * Background loader started by loadGames. It fetches the followed games, builds a snapshot of each
 * with its icon bitmap, appends each snapshot to the page's game list under dataLock, then posts
 * BindAdapterTask to the UI thread.
 */
package cn.brivovia.gamemanager.page;

import android.graphics.Bitmap;

import cn.brivovia.gamemanager.model.InterestedGame;
import cn.brivovia.gamemanager.interest.InterestGameNotifier;
import cn.brivovia.gamemanager.page.auxiliary.PageSnapshot;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.Iterator;
import java.util.List;

class LoadInterestedGamesTask implements Runnable {
	final MyInterestedGamePage page;

	LoadInterestedGamesTask(MyInterestedGamePage page) {
		this.page = page;
	}

	@Override
	public void run() {
		List interestedGames = InterestGameNotifier.getInstance()
				.getInterestedGames();
		// An empty result skips the loop, but BindAdapterTask still runs, which closes the loading
		// dialog and shows the empty notice.
		if (interestedGames.size() > 0) {
			Iterator iterator = interestedGames.iterator();
			while (iterator.hasNext()) {
				InterestedGame game = (InterestedGame) iterator.next();
				// The icon cache tag is gameId followed by packageName, for example 123 and
				// "com.a.b" give "123com.a.b".
				String tag = new StringBuilder().append(game.gameId).append(
						game.packageName).toString();
				Bitmap icon = AppEnvironmentUtil
						.getGameIconBitmap(page.context, game.iconUrl, tag);
				synchronized (MyInterestedGamePage.dataLock) {
					page.gameList.add(new PageSnapshot(game, icon));
				}
			}
		}
		ThreadUtil.runOnUiThread(new BindAdapterTask(this));
	}
}
