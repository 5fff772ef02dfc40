/*
 * Confirm handler for the packet delete dialog that holds the page, list item, database packet and
 * row tag chosen in showDeleteConfirm. On confirm it shows a progress dialog and starts a
 * PacketDeleteTask in the background.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.model.DataPacket;
import cn.brivovia.gamemanager.page.auxiliary.PacketItem;
import cn.brivovia.gamemanager.ui.DialogCallback;
import cn.brivovia.gamemanager.util.ThreadUtil;

class DeleteConfirmCallback implements DialogCallback {
	/** 外部类 */
	final PacketManagerPage page;
	final PacketItem item;
	/**
	 * May be null when the database has no packet for the item's package name.
	 */
	final DataPacket packet;
	final Object tag;

	DeleteConfirmCallback(PacketManagerPage page, PacketItem item,
			DataPacket packet, Object tag) {
		this.page = page;
		this.item = item;
		this.packet = packet;
		this.tag = tag;
	}

	@Override
	public void onConfirm() {
		page.showProgress("删除中...");
		ThreadUtil.runInBackground(new PacketDeleteTask(this));
	}

	@Override
	public void onCancel() {
	}

}
