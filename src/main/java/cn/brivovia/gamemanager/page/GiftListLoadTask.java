/*
 * Background loader for GiftListPage: fetches the gift list, posts MY_GIFT_DATA_LOAD_DONE, hands
 * the list to GiftListUpdater on the UI thread and then calls onDataLoaded.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.List;

class GiftListLoadTask implements Runnable {
	final GiftListPage page;

	GiftListLoadTask(final GiftListPage page) {
		this.page = page;
	}
	/**
	 * Runs off the UI thread: data is loaded here and views are updated only through
	 * runOnUiThread; onDataLoaded is called from this background thread.
	 */
	public void run() {
		final List gifts = this.page.loadGiftList();
		// The done message is posted before the UI update is queued.
		this.page.eventBus.post(MessageType.MY_GIFT_DATA_LOAD_DONE, null, 3);
		ThreadUtil.runOnUiThread(new GiftListUpdater(this, gifts));
		this.page.onDataLoaded();
	}
}
