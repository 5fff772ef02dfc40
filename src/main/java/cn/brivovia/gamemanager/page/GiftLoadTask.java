/*
 * Background step of the initial load: reads the stored gifts, announces that loading is done,
 * queues AdapterUpdateTask on the UI thread, then preloads icons.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.gift.GiftDataManager;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.List;

/**
 * 从数据库读取礼物列表，然后初始化adapter
 */
class GiftLoadTask implements Runnable {
    final MyGiftPage owner;

    GiftLoadTask(MyGiftPage owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final List gifts = GiftDataManager.getInstance().getGiftList();
        owner.eventBus.post(MessageType.MY_GIFT_DATA_LOAD_DONE, null, 3);
        ThreadUtil.runOnUiThread(new AdapterUpdateTask(this, gifts));

        // Runs after the UI task is queued, so the list can appear before icons are fetched.
        owner.processGifts(gifts); // 预处理礼物中的游戏图标，让游戏图标缓存提前
    }

}
