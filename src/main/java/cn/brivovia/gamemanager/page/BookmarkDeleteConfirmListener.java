/*
 * Confirm handler for the bookmark delete dialog: it logs a stat that carries the selected count,
 * deletes the page's selected entries, then posts that editing has finished.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.ui.DialogCallback;

/**
 * Delete callback: records the selected count before deleteSelected resets it to zero.
 */
class BookmarkDeleteConfirmListener implements DialogCallback {
    final FavoriteBookmarkPage page;

    BookmarkDeleteConfirmListener(FavoriteBookmarkPage page) {
        this.page = page;
    }

    @Override
    public void onConfirm() {
        page.statsManager.addStat("btn_delete`gd_sc_sq`" + page.selectedCount + "`");
        page.deleteSelected();
        // Tells listeners editing is done after the delete.
        page.eventBus.post(MessageType.FAVORITE_BOOKMARK_EDIT_DONE, null, 3);
    }

    /**
     * Cancelling leaves the selection and the edit state as they were.
     */
    @Override
    public void onCancel() {
    }
}
