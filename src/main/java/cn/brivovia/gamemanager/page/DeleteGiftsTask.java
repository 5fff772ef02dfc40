/*
 * Background worker behind both batch and single cancellation. It resolves the gifts to cancel,
 * sends all their giftIds to the server in one call, deletes local records, then rereads the list
 * and hands it to DeleteFinishTask on the UI thread. Gifts are split by their expired flag:
 * records with expired == 1 are deleted only when the server call succeeds, the others are deleted
 * locally whatever the result.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.model.BookGift;
import cn.brivovia.gamemanager.gift.GiftDataManager;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DeleteGiftsTask implements Runnable {
    final MyGiftPage page;
    final List gifts;

    DeleteGiftsTask(MyGiftPage page, List gifts) {
        this.page = page;
        this.gifts = gifts;
    }

    @Override
    public void run() {
        // gifts = null => 通过checkbox框确定要删除的内容
        List gifts = this.gifts;

        // Null comes from the batch dialog; each checked list position is mapped to the gift at
        // that index in the adapter.
        if (gifts == null) {
            gifts = new ArrayList();
            List checkedItems = page.giftSelector.getCheckedPositions();
            for (Iterator it = checkedItems.iterator(); it.hasNext();) {
                gifts.add(page.adapter.getGiftAt(((Integer) it.next()).intValue()));
            }
        }

        List onlineIds = new ArrayList();
        List exprieredIds = new ArrayList();
        List ssids = new ArrayList();

        boolean ok;

        int lostsize;
        int succsize;

        for (Iterator it = gifts.iterator(); it.hasNext();) {
            BookGift gift = (BookGift) it.next();

            // Local record ids (gift.id) are grouped by the expired flag, while server ids
            // (giftId) go to a separate list.
            if (gift.expired == 1) {
                onlineIds.add(gift.id);

            } else {
                exprieredIds.add(gift.id);
            }

            // Every gift's giftId goes to the server, whatever its state.
            ssids.add(gift.giftId);
        }

        ok = ApiClient.cancelActivity(page.context, ssids);
        // These sizes become DeleteFinishTask's failCount and successCount; e.g. two gifts with
        // expired == 1 and one other give 2 and 1.
        lostsize = onlineIds.size();
        succsize = exprieredIds.size();

        if (ok) { // 取消预约成功，删除对应的本地记录
            for (Iterator it = onlineIds.iterator(); it.hasNext();) {
                int _id = ((Integer) it.next()).intValue();
                // The record is read before deletion so its giftId and gameId can go into the
                // stat; a missing record skips the stat but the delete is still attempted.
                BookGift gift = GiftDataManager.getInstance().getRecord(_id);

                if(gift != null) {
                    page.statsManager.addStat("btn_unbookgift`gd_wdlb`" + gift.giftId + "`" + gift.gameId);
                }

                Logger.verbose("when unsubscibe success, delete result: " + GiftDataManager.getInstance().deleteRecord(_id));
            }
        }

        for (Iterator it = exprieredIds.iterator(); it.hasNext();) { // 删除已过期的记录
            int _id = ((Integer) it.next()).intValue();

            Logger.verbose("delete expired gift result: " + GiftDataManager.getInstance().deleteRecord(_id));
        }

        // The list is reread from storage after the deletes so the UI shows what actually remains.
        List gifts2 = GiftDataManager.getInstance().getGiftList();

        ThreadUtil.runOnUiThread(new DeleteFinishTask(this, gifts2, ok, lostsize, succsize));
    }

}
