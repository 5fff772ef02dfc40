/*
 * UI-thread follow-up to DeleteByIdsTask: it redraws the list over the already-shrunk game list
 * and shows the empty notice only when no rows remain.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

class DeleteByIdsDoneTask implements Runnable {
	final DeleteByIdsTask task;

	DeleteByIdsDoneTask(DeleteByIdsTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.page.adapter.notifyDataSetChanged();
		if (task.page.adapter.isEmpty()) {
			task.page.emptyNoticeView.setVisibility(View.VISIBLE);
		} else {
			task.page.emptyNoticeView.setVisibility(View.GONE);
		}
	}
}
