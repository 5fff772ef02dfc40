/*
 * Runs when the favorites delete dialog is confirmed: records a stat with the selected count,
 * deletes the checked games and posts the edit-done message. Cancel does nothing.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.ui.DialogCallback;

class FavoriteDeleteCallback implements DialogCallback {

    final FavoriteGamePage page;

    FavoriteDeleteCallback(FavoriteGamePage page) {
        this.page = page;
    }

    @Override
    public void onConfirm() {
        // The stat is logged before deleteSelected runs, because that call resets selectedCount to
        // zero.
        page.statsManager.addStat("btn_delete`gd_sc_yx`" + page.selectedCount + "`");
        page.deleteSelected();
        page.eventBus.post(MessageType.FAVORITE_GAME_EDIT_DONE, null, 3);
    }

    @Override
    public void onCancel() {
    }

}
