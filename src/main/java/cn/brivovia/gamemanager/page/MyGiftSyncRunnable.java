package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.event.MessageType;

/**
 * Posted to the sync helper; when it runs it tells MyGiftTabPage through the event bus that syncing
 * is done so the loading view is hidden.
 */
class MyGiftSyncRunnable implements Runnable {
    final MyGiftTabPage page;

    MyGiftSyncRunnable(MyGiftTabPage myGiftPage) {
        page = myGiftPage;
    }

    @Override
    public void run() {
        page.eventBus.post(MessageType.MY_GIFT_DATA_SYNC_DONE, null, 3);
    }
}
