/*
 * UI thread step after a cache scan. It shows the list when packetItems has entries and hides the
 * scanning indicator either way. It always installs a new adapter over packetItems.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

class PacketScanDoneTask implements Runnable {
	/** 外部类 */
	final PacketScanTask task;

	PacketScanDoneTask(PacketScanTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// When the list is empty, the list and notice visibility stay as they were.
		if (task.page.packetItems.size() > 0) {
			task.page.packetListView.setVisibility(View.VISIBLE);
			task.page.emptyNotice.setVisibility(View.GONE);
			task.page.noNetworkNotice.setVisibility(View.GONE);

		}

		task.page.scanningView.setVisibility(View.GONE);
		task.page.spinningWheel.setVisibility(View.GONE);

		task.page.adapter = new PacketListAdapter(task.page, task.page.packetItems);
		task.page.packetListView.setAdapter(task.page.adapter);
	}
}
