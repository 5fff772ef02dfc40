/*
 * Handles one intent per task, choosing by its action string: the network-change path, the
 * push-service routines, or the NotificationScheduler and InterestGameNotifier singletons. It
 * reads and writes the service's shared networkState field and its prefs, so the connectivity
 * branch depends on what earlier runs stored. Any exception is caught and printed, so a failing
 * handler ends only this task.
 */
package cn.brivovia.gamemanager.service;

import android.content.Intent;

import cn.brivovia.gamemanager.model.GameNotification;
import cn.brivovia.gamemanager.interest.InterestGameNotifier;
import cn.brivovia.gamemanager.interest.NotificationScheduler;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.network.NetworkUtil;

import java.util.Date;

/**
 * Each instance wraps a single intent together with the service whose fields and methods every
 * branch uses.
 */
class IntentActionTask implements Runnable {
    final NotificationsPushService service;
    final Intent intent;

    IntentActionTask(NotificationsPushService target, Intent intent) {
        this.service = target;
        this.intent = intent;
    }

    public void run() {
        try {
            if (this.intent != null) {
                intent.getAction();
                if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                    NetworkType curNetworkState = NetworkUtil.getNetworkType(service.app.getApplicationContext());
                    // Only a change into Wi-Fi from some other type gets through; staying on Wi-Fi
                    // or moving off it changes nothing, not even networkState.
                    if (curNetworkState == NetworkType.WIFI
                            && service.networkState != NetworkType.WIFI) {
                        Date cDate = new Date();
                        long now = cDate.getTime();
                        long before = service.prefs.getLong("netstate_changed_time", 0);
                        Logger.verbose("noticelist>>>从别的网络变成wifi啦");
                        // 3600000 ms is one hour, so the alarm is reset at most hourly: with a
                        // stored time of 10:00, a switch at 10:40 gives 2400000 and is skipped,
                        // while 11:05 passes; the default 0 lets the first switch through.
                        if (now - before > 3600000L) {
                            service.cancelNoticeAlarm(service.app.getApplicationContext());
                            // The alarm is cancelled, the new time stored, then the alarm started
                            // again, so the hourly window counts from this reset.
                            service.prefs.edit().putLong("netstate_changed_time", now).commit();
                            service.startNoticeAlarm(service.app.getApplicationContext());
                            Logger.verbose("noticelist>>>重置定时器啦");
                            service.prefs.edit().putBoolean("notifications_push_network_state", true).commit();

                        }
                        // Set even when the hourly check skipped the reset, so a later Wi-Fi
                        // broadcast while still on Wi-Fi does not enter this branch.
                        service.networkState = curNetworkState;
                    }
                }

                else if ("cn.brivovia.gamemanager.notifications.push".equals(intent.getAction())) {
                    service.rescheduleNotices();
                    service.scheduleNoticeFetch();

                } else if ("cn.brivovia.gamemanager.notifications.showNotification".equals(intent.getAction())) {

                    // Absent extras default to 0, which picks the showType 0 path and looks up
                    // code 0.
                    Integer code = intent.getIntExtra("notifictionsCode", 0);
                    int showType = intent.getIntExtra("showType", 0);
                    Logger.verbose("code====" + code);
                    // showType 1 goes to the scheduler by "_id", 0 to the stored notification by
                    // code; any other value does nothing.
                    if (1 == showType) {
                        int pid = intent.getIntExtra("_id", 0);
                        NotificationScheduler scheduler = NotificationScheduler
                                .getInstance(service);
                        if (scheduler != null) {
                            scheduler.notifyById(pid);
                        }
                    } else if (showType == 0) {
                        GameNotification gn3 = service.notificationDao.queryNotification(code.intValue());
                        // No stored notification for the code means nothing is shown.
                        if (gn3 != null) {
                            service.dispatchNotice(gn3);
                        }
                    }
                } else if ("cn.brivovia.gamemanager.notifications.reset.interval".equals(intent
                        .getAction())) {
                    // nothing to do for this action
                } else if ("cn.brivovia.gamemanager.notifications.showNetGameGift".equals(intent
                        .getAction())) {
                    // getInstance may return null, so each scheduler branch checks before calling.
                    NotificationScheduler scheduler = NotificationScheduler.getInstance(service);
                    if (scheduler != null) {
                        scheduler.handleNotificationIntent(intent);
                    }
                } else if ("cn.brivovia.gamemanager.notifications.checkNetGameGiftTime"
                        .equals(intent.getAction())) {
                    NotificationScheduler scheduler = NotificationScheduler.getInstance(service);
                    if (scheduler != null) {
                        scheduler.syncGiftTimes();
                    }
                }
                else if ("cn.brivovia.gamemanager.notifications.showNetGameNotification"
                        .equals(intent.getAction())) {
                    InterestGameNotifier.getInstance().postInterestedGames(service);
                }
                else if ("cn.brivovia.gamemanager.notifications.GetGiftInfoNotification".equals(intent
                        .getAction())) {
                    NotificationScheduler scheduler = NotificationScheduler.getInstance(service);
                    if (scheduler != null) {
                        scheduler.handleIntent(intent);
                    }
                }
            }
        } catch (Exception e) {
            // The error is only printed and not rethrown, so the thread running this task carries
            // on.
            e.printStackTrace();
        }
    }
}
