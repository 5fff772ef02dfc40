/*
 * Callback behind the batch cancel dialog: confirming starts deletion of the checked gifts, and
 * closing does nothing.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.ui.DialogCallback;

class DeleteCancelListener implements DialogCallback {
    final MyGiftPage page;

    DeleteCancelListener(MyGiftPage page) {
        this.page = page;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onConfirm() {
        // Null tells DeleteGiftsTask to collect the gifts from the checked list positions.
        page.deleteGifts(null);
    }

}
