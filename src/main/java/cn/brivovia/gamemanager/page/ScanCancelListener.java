/*
 * Cancelling the progress dialog posts STOP_SCANNING_PACKET with a true payload, which makes
 * PacketManagerPage abort its current server request.
 */
package cn.brivovia.gamemanager.page;

import android.content.DialogInterface;

import cn.brivovia.gamemanager.event.MessageType;

class ScanCancelListener implements DialogInterface.OnCancelListener {
	/** 外部类 */
	final PacketManagerPage page;

	ScanCancelListener(PacketManagerPage page) {
		this.page = page;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		page.eventBus.post(MessageType.STOP_SCANNING_PACKET,
				Boolean.valueOf(true), 3);
	}
}
