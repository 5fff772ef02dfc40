/*
 * UI thread step after a server load. With items, it shows the list over a new adapter and hides
 * both notices; with none, it shows only the empty notice. The scanning indicator is hidden in
 * both cases.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

class PacketSdcardLoadDoneTask implements Runnable {
	/** 外部类 */
	final PacketSdcardLoadTask task;

	PacketSdcardLoadDoneTask(PacketSdcardLoadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (task.page.packetItems.size() > 0) {
			task.page.packetListView.setVisibility(View.VISIBLE);
			task.page.emptyNotice.setVisibility(View.GONE);
			task.page.noNetworkNotice.setVisibility(View.GONE);

			task.page.adapter = new PacketListAdapter(task.page, task.page.packetItems);
			task.page.packetListView.setAdapter(task.page.adapter);
		} else {
			task.page.noNetworkNotice.setVisibility(View.GONE);
			task.page.emptyNotice.setVisibility(View.VISIBLE);
			task.page.packetListView.setVisibility(View.GONE);
		}

		task.page.scanningView.setVisibility(View.GONE);
		task.page.spinningWheel.setVisibility(View.GONE);
	}
}
