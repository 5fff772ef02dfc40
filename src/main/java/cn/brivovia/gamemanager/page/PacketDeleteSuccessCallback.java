/*
 * Runs on the UI thread after a delete. Under the page lock it removes the row whose index is
 * stored in the owner's tag and recycles that row's icon, then refreshes the list and shows the
 * freed size.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.page.auxiliary.PacketItem;

class PacketDeleteSuccessCallback implements Runnable {

    final PacketDeleteTask task;

    PacketDeleteSuccessCallback(PacketDeleteTask packetDeleteTask) {
        super();
        this.task = packetDeleteTask;
    }

    public void run() {
        synchronized (PacketManagerPage.lock) {
            // The tag's text must be an integer; an index outside the list leaves the list
            // unchanged, but the rest of the method still runs.
            int index = Integer.parseInt(task.owner.tag.toString());
            if (index >= 0 && index < task.owner.page.packetItems.size()) {
                PacketItem packetitem = (PacketItem) task.owner.page.packetItems
                        .remove(index);
                if (packetitem.icon != null && !packetitem.icon.isRecycled()) {
                    packetitem.icon.recycle();
                    packetitem.icon = null;
                }
            }
        }
        task.owner.page.adapter.notifyDataSetChanged();
        if (task.owner.page.packetItems.size() > 0) {
            // Visibility 0 shows a view and 8 hides it: the list shows if rows remain, otherwise
            // the empty notice shows, and the no-network notice is hidden in both cases.
            task.owner.page.packetListView.setVisibility(0);
            task.owner.page.emptyNotice.setVisibility(8);
            task.owner.page.noNetworkNotice.setVisibility(8);
        } else {
            task.owner.page.packetListView.setVisibility(8);
            task.owner.page.emptyNotice.setVisibility(0);
            task.owner.page.noNetworkNotice.setVisibility(8);
        }
        task.owner.page.progressDialog.dismiss();
        task.owner.page.showFreedSpaceToast(task.owner.item.info.packetBytes);
    }
}
