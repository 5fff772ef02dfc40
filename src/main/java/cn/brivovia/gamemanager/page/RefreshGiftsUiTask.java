/*
 * Applies a reloaded gift list on the UI thread, then refreshes the empty notice and the edit
 * panel.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

import java.util.List;

class RefreshGiftsUiTask implements Runnable {
    final List list;
    final RefreshGiftsTask parent;

    RefreshGiftsUiTask(RefreshGiftsTask parent, List list) {
        this.parent = parent;
        this.list = list;
    }

    @Override
    public void run() {
        // Unlike AdapterUpdateTask, this keeps the existing adapter and only replaces its items,
        // so the list view stays bound to the same adapter.
        parent.page.adapter.setItems(this.list);
        parent.page.adapter.notifyDataSetChanged();

        if(parent.page.adapter.isEmpty()) {
            parent.page.emptyNotice.setVisibility(View.VISIBLE);
        } else {
            parent.page.emptyNotice.setVisibility(View.GONE);
        }

        // 数据库改变后刷新编辑状态
        parent.page.updateEditState();
    }

}
