/*
 * Runs on the UI thread once LoadInterestedGamesTask has filled the page's game list: it binds a
 * new adapter over that list, closes the loading dialog, and shows either the empty notice or the
 * Edit button.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

class BindAdapterTask implements Runnable {
	final LoadInterestedGamesTask task;

	BindAdapterTask(LoadInterestedGamesTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.page.adapter = new InterestedGameAdapter(task.page);
		task.page.adapter.setData(task.page.gameList);
		task.page.listView.setAdapter(task.page.adapter);
		task.page.dismissLoadingDialog();
		if (task.page.adapter.isEmpty()) {
			task.page.emptyNoticeView.setVisibility(View.VISIBLE);
			// Hides Edit but keeps its layout space.
			task.page.editButton.setVisibility(View.INVISIBLE);
			return;
		}
		task.page.emptyNoticeView.setVisibility(View.GONE);
		task.page.editButton.setVisibility(View.VISIBLE);
	}
}
