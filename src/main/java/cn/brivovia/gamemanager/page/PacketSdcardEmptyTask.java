/*
 * UI thread step for when no storage entries were listed. It hides the list and the no-network
 * notice, shows the empty notice and stops the scanning indicator.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

class PacketSdcardEmptyTask implements Runnable {
	/** 外部类 */
	final PacketSdcardLoadTask task;

	PacketSdcardEmptyTask(PacketSdcardLoadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.page.packetListView.setVisibility(View.GONE);
		task.page.emptyNotice.setVisibility(View.VISIBLE);
		task.page.noNetworkNotice.setVisibility(View.GONE);

		task.page.scanningView.setVisibility(View.GONE);
		task.page.spinningWheel.setVisibility(View.GONE);
	}
}
