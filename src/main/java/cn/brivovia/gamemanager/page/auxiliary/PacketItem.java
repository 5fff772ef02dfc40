/*
 * Plain holder for one packet row: the constructor stores its four arguments unchanged in public,
 * mutable fields that callers can read and rewrite.
 */
package cn.brivovia.gamemanager.page.auxiliary;

import android.graphics.Bitmap;

import cn.brivovia.gamemanager.model.DataPacket;

/**
 * One row of the data packet list: the packet, its icon, the sort group (0 not installed,
 * 1 installed) and the delete warning state (1 warns more strongly).
 */
public class PacketItem {
	public DataPacket info;
	public Bitmap icon;
	public int sortKey;
	public int state;

	public PacketItem(DataPacket info, Bitmap icon, int sortKey, int state)
	{
		this.info = info;
		this.icon = icon;
		this.sortKey = sortKey;
		this.state = state;
	}
}
