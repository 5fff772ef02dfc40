/*
 * UI-thread half of the initial load: takes the gift list that GiftLoadTask read in the background
 * and installs it in a brand-new adapter on the owning page.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

import java.util.List;

class AdapterUpdateTask implements Runnable {
    final List list;
    final GiftLoadTask parent;

    AdapterUpdateTask(GiftLoadTask parent, List list) {
        this.parent = parent;
        this.list = list;
    }

    @Override
    public void run() {
        parent.owner.adapter = new GiftListAdapter(parent.owner);

        parent.owner.adapter.setItems(this.list);
        parent.owner.listView.setAdapter(parent.owner.adapter);

        // The empty notice was hidden by loadGifts before loading; it is shown again only when the
        // new adapter holds no items.
        if (parent.owner.adapter.isEmpty()) {
            parent.owner.emptyNotice.setVisibility(View.VISIBLE);
        } else {
            parent.owner.emptyNotice.setVisibility(View.GONE);
        }
    }

}
