/*
 * Runs when a notification is opened. It waits half a second, records the notification id in
 * preferences, and picks a target page from the "pagetype" marker in the URL. It sets a preference
 * flag telling that page it was opened from a notification, then posts a SWITCH_PAGE event that
 * carries the page id and the URL.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.page.PageId;

class NotificationOpenTask
  implements Runnable
{
  final MainActivity activity;
  final int notificationId;
  final String url;
  final int alarmType;

  NotificationOpenTask(MainActivity activity, int notificationId, String url, int alarmType)
  {
    this.activity = activity;
    this.notificationId = notificationId;
    this.url = url;
    this.alarmType = alarmType;
  }

  @Override
  public void run()
  {
    try
    {
      // If the sleep is interrupted, only a stack trace is printed and the task carries on at
      // once.
      Thread.sleep(500L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    // Written before any branch, so every path records the id; commit() writes synchronously, so
    // the value is stored before the page switch is posted.
    activity.prefs.edit().putInt("pref_key_from_notifictions_id", notificationId).commit();
    // The checks are substring matches tested in order. A URL containing "pagetype=01" or
    // "pagetype=02" anywhere goes to game detail, even if it also contains 03 or 04.
    if ((url.contains("pagetype=01")) || (url.contains("pagetype=02")))
    {
      // An alarmType of -1 means none was given, so a plain boolean flag is stored; otherwise the
      // alarm type itself is stored under a separate key.
      if (-1 != alarmType)
        activity.prefs.edit().putInt("pref_key_from_notifictions_alarm_type_detail", alarmType).commit();
      else
        activity.prefs.edit().putBoolean("pref_key_from_notifictions_detail", true).commit();
      activity.eventBus.post(MessageType.SWITCH_PAGE, new Pair(PageId.PAGE_ID_GAME_DETAIL, url), 3);
      return;
    }
    // Example: "...?pagetype=03" fails the first test and lands here, opening
    // PAGE_ID_SPECIAL_DOWNLOAD.
    if ((url.contains("pagetype=03")) || (url.contains("pagetype=04")))
    {
      if (-1 != alarmType)
        activity.prefs.edit().putInt("pref_key_from_notifictions_alarm_type_detail", alarmType).commit();
      else
        activity.prefs.edit().putBoolean("pref_key_from_notifictions_detail", true).commit();
      activity.eventBus.post(MessageType.SWITCH_PAGE, new Pair(PageId.PAGE_ID_SPECIAL_DOWNLOAD, url), 3);
      return;
    }
    // Any URL without one of the four markers opens the special page. This branch sets its own
    // flag and ignores alarmType.
    activity.prefs.edit().putBoolean("pref_key_from_notifictions_special", true).commit();
    activity.eventBus.post(MessageType.SWITCH_PAGE, new Pair(PageId.PAGE_ID_SPECIAL, url), 3);
  }
}
