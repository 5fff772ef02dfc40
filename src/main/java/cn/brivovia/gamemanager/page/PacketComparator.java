/*
 * Orders packet items by sortKey ascending, and items with equal keys by packet name, ignoring
 * case.
 */
package cn.brivovia.gamemanager.page;

import java.util.Comparator;

import cn.brivovia.gamemanager.page.auxiliary.PacketItem;

class PacketComparator implements Comparator {

    final PacketManagerPage page;

    PacketComparator(PacketManagerPage packatmanagerpage) {
        super();
        page = packatmanagerpage;
    }

    public int compare(Object obj, Object obj1) {
        return comparePackets((PacketItem) obj, (PacketItem) obj1);
    }

    public int comparePackets(PacketItem packetitem, PacketItem packetitem1) {
        // Example: equal keys with the names "Beta" and "alpha" compare "beta" to "alpha", which
        // gives a positive result, so alpha sorts first.
        if (packetitem.sortKey == packetitem1.sortKey) {
            return packetitem.info.packetName.toLowerCase().compareTo(packetitem1.info.packetName.toLowerCase());
        } else if (packetitem.sortKey > packetitem1.sortKey) {
            return 1;
        } else {
            return -1;
        }
    }
}
