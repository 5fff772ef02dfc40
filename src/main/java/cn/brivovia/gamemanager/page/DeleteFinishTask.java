/*
 * Runs on the UI thread once DeleteGiftsTask finishes: it clears selections, reloads the adapter
 * with the remaining gifts, reports the outcome in a toast, restores the database listeners
 * removed by deleteGifts and hides the spinner.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

import cn.brivovia.gamemanager.event.MessageType;

import java.util.List;

class DeleteFinishTask implements Runnable {
    final DeleteGiftsTask parent;
    final List list;
    final boolean allSucceeded;
    final int failCount;
    final int successCount;

    DeleteFinishTask(DeleteGiftsTask parent, List list, boolean allSucceeded, int failCount, int successCount) {
        this.parent = parent;
        this.list = list;
        this.allSucceeded = allSucceeded;
        this.failCount = failCount;
        this.successCount = successCount;
    }

    @Override
    public void run() {
        parent.page.giftSelector.checkAll(false);

        parent.page.adapter.setItems(list);
        parent.page.adapter.notifyDataSetChanged();

        if(parent.page.adapter.isEmpty()) {
            parent.page.emptyNotice.setVisibility(View.VISIBLE);
        } else {
            parent.page.emptyNotice.setVisibility(View.GONE);
        }

        // As DeleteGiftsTask passes them, failCount is the number of gifts flagged expired == 1
        // and successCount the rest; e.g. a failed server call with 2 and 3 takes the mixed branch
        // and leaves edit mode.
        if (allSucceeded || (failCount == 0)) {
            parent.page.app.showShortToast("取消预订成功"); // 全部成功
            parent.page.toggleEditMode();

        } else if(failCount > 0 && successCount > 0) {
            final String msg = String.format("%1$d款礼包取消预订成功，%2$d款礼包取消预订失败", successCount, failCount);
            parent.page.app.showShortToast(msg);
            parent.page.toggleEditMode();

        } else {
            parent.page.app.showShortToast("取消预订失败"); // 全部失败
            // Edit mode stays on, but the checks were cleared above, so this disables the delete
            // button and resets the select-all label.
            parent.page.updateEditState();
        }

        // Listening resumes only after the final list is applied, so deletes made by the task do
        // not start a second refresh.
        parent.page.registerEvents();
        parent.page.dismissProgressDialog(); // 在reigsterEvents后，隐藏loadingView
        parent.page.eventBus.post(MessageType.MY_GIFT_EDIT_DONE, null, 3);
    }

}
