/*
 * UI-thread end of a multi-row unfollow: clears checks, redraws, updates the empty notice and Edit
 * button, leaves edit mode, toasts, and registers the page again for DELETE messages.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

import cn.brivovia.gamemanager.event.MessageType;

class DeleteSelectedDoneTask implements Runnable {
	final DeleteSelectedTask task;

	DeleteSelectedDoneTask(DeleteSelectedTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.page.dismissLoadingDialog();
		// Checks are cleared before the redraw because the checked positions index the old list
		// and would otherwise mark different rows.
		task.page.selectionHelper.checkAll(false);
		task.page.adapter.notifyDataSetChanged();
		task.page.refreshEditState();
		if (task.page.adapter.isEmpty()) {
			task.page.emptyNoticeView.setVisibility(View.VISIBLE);
			task.page.editButton.setVisibility(View.INVISIBLE);
		} else {
			task.page.emptyNoticeView.setVisibility(View.GONE);
			task.page.editButton.setVisibility(View.VISIBLE);
		}
		task.page.exitEditMode();
		task.page.app.showShortToast("取消关注成功");
		task.page.eventBus.register(MessageType.INTERESTED_GAME_DATA_DELETE,
				task.page);
	}
}
