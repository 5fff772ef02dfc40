/*
 * Background scan of cached packets: each packet whose data exists on storage becomes a list item.
 * Installed apps are added without an icon and others go through addPacketItem. The list is then
 * sorted with PacketComparator and PacketScanDoneTask is posted to the UI thread.
 */
package cn.brivovia.gamemanager.page;

import java.io.File;
import java.util.Collections;
import java.util.List;

import cn.brivovia.gamemanager.model.DataPacket;
import cn.brivovia.gamemanager.page.auxiliary.PacketItem;
import cn.brivovia.gamemanager.util.ThreadUtil;

class PacketScanTask implements Runnable {
	/** 外部类 */
	final PacketManagerPage page;
	final List packets;

	PacketScanTask(PacketManagerPage page, List packets) {
		this.page = page;
		this.packets = packets;
	}

	@Override
	public void run() {
		for (int i = 0; i < packets.size(); i++) {
			DataPacket packet = (DataPacket) packets.get(i);
			// Data path is packetPath + "/" + packetName, e.g. "/sdcard" and "game" give
			// "/sdcard/game".
			File pkg = new File(packet.packetPath + "/" + packet.packetName);
			// Packets whose data path is missing are skipped entirely.
			if (pkg.exists()) {
				if (page.isPackageInstalled(packet.pkgName)) {
					synchronized (PacketManagerPage.lock) {
						page.packetItems.add(new PacketItem(packet, null, 1, 1));
					}
				} else {
					page.addPacketItem(packet);
				}
			}
		}

		PacketComparator comparator = new PacketComparator(page);
		Collections.sort(page.packetItems, comparator);

		ThreadUtil.runOnUiThread(new PacketScanDoneTask(this));
	}

}
