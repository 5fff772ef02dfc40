/*
 * Background reload started by the page's database change events: it reads the current gift list
 * off the UI thread and hands it to RefreshGiftsUiTask.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.gift.GiftDataManager;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.List;

class RefreshGiftsTask implements Runnable {
    final MyGiftPage page;

    RefreshGiftsTask(MyGiftPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        List gifts = GiftDataManager.getInstance().getGiftList();

        ThreadUtil.runOnUiThread(new RefreshGiftsUiTask(this, gifts));
    }

}
