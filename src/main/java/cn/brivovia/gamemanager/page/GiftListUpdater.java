/*
 * Runnable that holds a loaded gift list. It attaches the page's adapter to the list view and
 * shows the empty notice only when that list is empty.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

import java.util.List;

class GiftListUpdater implements Runnable {
	final GiftListLoadTask parent;
	final List list;

	GiftListUpdater(final GiftListLoadTask parent, final List list) {
		this.parent = parent;
		this.list = list;
	}
	public void run() {
		this.parent.page.listView.setAdapter(this.parent.page.getAdapter());
		if (this.list.size() == 0) {
			this.parent.page.emptyNotice.setVisibility(View.VISIBLE);
		} else {
			this.parent.page.emptyNotice.setVisibility(View.GONE);
		}
	}
}
