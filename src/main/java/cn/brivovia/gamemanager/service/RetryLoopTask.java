/*
 * Calls the push service's fetchNoticeList until it succeeds, at most pushSlotCount times, pausing
 * 5 seconds after each failure.
 */
package cn.brivovia.gamemanager.service;

import cn.brivovia.gamemanager.log.Logger;

class RetryLoopTask implements Runnable {
    final NotificationsPushService service;
    RetryLoopTask(NotificationsPushService target) {
        this.service = target;
    }
    public void run() {
        // For example, pushSlotCount 3 gives i = 2, 1, 0, which is three attempts; a count of zero
        // or less makes none.
        int i = service.pushSlotCount;
        while (--i >= 0) {
            if( service.fetchNoticeList()){
                Logger.verbose("noticelist>>>我安全啦");
                break;
            } else {
                try {
                    // Also sleeps after the last failed attempt; an interruption is only printed
                    // and the loop goes on.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.verbose("noticelist>>>" + i);
            }

        }
    }
}
