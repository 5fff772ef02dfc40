/*
 * UI-thread end of a single-row unfollow: closes the loading dialog, redraws, switches between the
 * empty notice and the Edit button, toasts, refreshes the edit panel, and registers the page again
 * for the DELETE messages that deleteItem suspended.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

import cn.brivovia.gamemanager.event.MessageType;

class DeleteItemDoneTask implements Runnable {
	final DeleteItemTask task;

	DeleteItemDoneTask(DeleteItemTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.page.dismissLoadingDialog();
		task.page.adapter.notifyDataSetChanged();
		if (task.page.adapter.isEmpty()) {
			task.page.emptyNoticeView.setVisibility(View.VISIBLE);
			task.page.editButton.setVisibility(4);
		} else {
			task.page.emptyNoticeView.setVisibility(8);
			task.page.editButton.setVisibility(0);
		}
		task.page.app.showShortToast("取消关注成功");
		task.page.refreshEditState();
		task.page.eventBus.register(MessageType.INTERESTED_GAME_DATA_DELETE,
				task.page);
	}
}
