/*
 * Callback for cancelling one gift from its row button: confirming wraps the gift in a one-element
 * list for deleteGifts, which skips the checked-row lookup used when the list is null. Closing
 * does nothing.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.model.BookGift;
import cn.brivovia.gamemanager.ui.DialogCallback;

import java.util.ArrayList;
import java.util.List;

class SingleCancelListener implements DialogCallback {
    final MyGiftPage page;
    final BookGift gift;

    SingleCancelListener(MyGiftPage page, BookGift gift) {
        this.page = page;
        this.gift = gift;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onConfirm() {
        // A non-null list makes DeleteGiftsTask cancel exactly this gift, whatever rows are
        // checked.
        List single = new ArrayList(1);
        single.add(gift);

        page.deleteGifts(single);
    }

}
