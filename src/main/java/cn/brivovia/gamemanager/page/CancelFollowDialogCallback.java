/*
 * Holds the target of one cancel-follow confirmation. A snapshot means unfollow that single row,
 * while null means unfollow every row checked in edit mode.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.page.auxiliary.PageSnapshot;
import cn.brivovia.gamemanager.ui.DialogCallback;

class CancelFollowDialogCallback implements DialogCallback {
	final MyInterestedGamePage page;
	final PageSnapshot item;

	CancelFollowDialogCallback(MyInterestedGamePage page, PageSnapshot item) {
		this.page = page;
		this.item = item;
	}

	@Override
	public void onConfirm() {
		if (item != null) {
			MyInterestedGamePage.deleteItem(page, item);
		} else {
			page.deleteSelected();
		}
	}

	@Override
	public void onCancel() {
	}
}
