/*
 * Dialog callback for the gift delete prompt. Confirming removes the page's checked gifts and then
 * posts an edit-done message; cancelling does nothing.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.ui.DialogCallback;

class DeleteConfirmListener implements DialogCallback {
	final GiftListPage page;

	DeleteConfirmListener(final GiftListPage page) {
		this.page = page;
	}
	public void onConfirm() {
		this.page.deleteCheckedGifts();
		this.page.eventBus.post(MessageType.MY_GIFT_EDIT_DONE, null, 3);
	}

	public void onCancel() {
	}
}
