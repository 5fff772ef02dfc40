/*
 * Builds push notifications that open the user guide screen with the push details as extras. It
 * also keeps stored game reminders in step with a single AlarmManager alarm. Saving or removing a
 * reminder writes to the notification DAO and then refreshes the alarm: expired records are
 * deleted, and the alarm is set for the earliest remaining record or cancelled when none is left.
 * Every alarm uses one broadcast PendingIntent (request code 0, same action, class and type), so a
 * new one replaces the last and cancelAlarm can find it.
 */
package cn.brivovia.gamemanager.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.UserGuideActivity;
import cn.brivovia.gamemanager.database.GameNotificationDao;
import cn.brivovia.gamemanager.model.NetGameNotification;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.Date;

public class NotificationHelper {
  
  public static Notification showNotification(Context context, int type, String message, String title,
      String content, int id, int showType, int alarmType, long targertId, int gidType) {

    Intent intent = buildIntent(context);
    intent.putExtra("notifications_targert_location", message);
    intent.putExtra("notifications_type", type);
    intent.putExtra("notifications_id", id);
    // An intent's type takes part in PendingIntent matching, so different showType values keep
    // their PendingIntents apart as well.
    intent.setType("NotificationsIn" + showType);
    intent.putExtra("notification_alarm_type", alarmType);
    intent.putExtra("notification_target_type", targertId);
    intent.putExtra("notification_gameId_type", gidType);

    return buildNotification(context, title, content, id, intent);

  }
  
  private static Notification buildNotification(Context context, String title, String summary,
      int code, Intent intent) {
    // The notification id is also the request code, so each notification keeps its own
    // PendingIntent.
    PendingIntent pIntent = PendingIntent.getActivity(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    long when = System.currentTimeMillis();

    // This constructor sets the icon, ticker text and timestamp; the custom layout below supplies
    // the visible content.
    Notification notify = new Notification(R.drawable.notification_icon, title, when);

    RemoteViews contentView = new RemoteViews(context.getPackageName(),
        R.layout.custom_push_notification);
    contentView.setTextViewText(R.id.tvNotifTitle, title);
    contentView.setTextViewText(R.id.tvNotifText, summary);
    contentView.setTextViewText(R.id.tvNotifTime, FileUtil.formatTime(new Date()));
    notify.contentView = contentView;
    notify.contentIntent = pIntent;
    // Assigning replaces any other flags and leaves only auto-cancel, so a tap dismisses the
    // notification.
    notify.flags = Notification.FLAG_AUTO_CANCEL;
    return notify;
  }

  private static Intent buildIntent(Context context) {
    Intent intent = new Intent(context, UserGuideActivity.class);
    // NEW_TASK lets a non-activity context start the screen. SINGLE_TOP hands the intent to an
    // instance already on top instead of stacking another.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("request",
        "notifictions_jump_to_page");

    return intent;
  }
  
  /**
   * A null notice does nothing, not even an alarm refresh. Records are matched by target id and
   * alarm type.
   */
  public static void saveAlarm(Context context, ContentValues values, NetGameNotification notice) {
    if (notice != null) {
      GameNotificationDao nHelper = BrivoViaClientApplication.getInstance().getDatabaseManager().getGameNotificationDao();
      NetGameNotification dbNotice = nHelper.getNotificationByTarget(notice.targetId, notice.alarmType);

      if (dbNotice != null) {
        // An update happens only when a non-null title or content differs, or when giftTime is not
        // -1 and differs. It writes the given ContentValues, not the notice fields.
        if ((notice.title != null && !notice.title.equals(dbNotice.title))
            || (notice.content != null && !notice.content.equals(dbNotice.content))
            || (notice.giftTime != -1 && notice.giftTime != dbNotice.giftTime)) {
          Logger.verbose("start  >> update alarm "
                  + notice.title + " , c:" + notice.content
                  + " , time:" + notice.giftTime);
          nHelper.updateNotificationValues(values, notice.targetId, notice.alarmType);
        }
      } else {
        Logger.verbose("start  >> insert alarm " + notice.title
                + " , c:" + notice.content + " , time:"
                + notice.giftTime);
        nHelper.insertNotification(notice);
      }

      // The alarm is refreshed even when nothing changed, which also purges expired reminders.
      refreshAlarm(context);
    }
  }

  public static void removeAlarm(Context context, int targetId, int alarmType) {
    GameNotificationDao nHelper = BrivoViaClientApplication.getInstance().getDatabaseManager().getGameNotificationDao();
    nHelper.deleteByGameAndType(targetId, alarmType);
    refreshAlarm(context);
  }

  private static void refreshAlarm(Context context) {
    NetGameNotification notification = findNextAlarm();

    if (notification != null) {
      scheduleAlarm(context, notification.giftTime, notification.id);
    } else {
      cancelAlarm(context);
    }
  }
  
  private static NetGameNotification findNextAlarm() {
    NetGameNotification ret = null;
    GameNotificationDao nHelper = BrivoViaClientApplication.getInstance().getDatabaseManager().getGameNotificationDao();
    // Without a DAO, no alarm is found and refreshAlarm cancels.
    if (nHelper != null) {
      NetGameNotification localNotice = nHelper.getEarliestNotification();
      // 删除所有已过期的提醒
      while (localNotice != null
          && localNotice.giftTime <= System.currentTimeMillis()) {
        // Each pass deletes the earliest record whose time is now or past, then reads again.
        // Example: reminders due an hour ago, a minute ago and tomorrow leave only tomorrow's,
        // which is returned.
        nHelper.deleteNotification(localNotice.id);
        localNotice = nHelper.getEarliestNotification();
      }
      
      if (localNotice != null) {
        ret = localNotice;
      }
    }

    return ret;
  }
  
  private static void scheduleAlarm(Context context, long triggerAtTime, int alarmId) {
    Intent intent = new Intent(context, NotificationsBroadcast.class);
    intent.setAction("cn.brivovia.gamemanager.notifications.showNotification");
    intent.setClass(context, NotificationsBroadcast.class);
    intent.setType("NetGameNotifications");
    intent.putExtra("_id", alarmId);
    intent.putExtra("showType", 1);
    intent.putExtra("request",
        "notifictions_jump_to_page");

    // With request code 0, FLAG_UPDATE_CURRENT reuses the one PendingIntent and refreshes its
    // extras, so the new time replaces the earlier alarm.
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP uses wall-clock milliseconds, the clock findNextAlarm compares giftTime against,
    // and wakes the device when due.
    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pi);
  }
  
  private static void cancelAlarm(Context context) {
    Intent intent = new Intent(context, NotificationsBroadcast.class);
    intent.setAction("cn.brivovia.gamemanager.notifications.showNotification");
    intent.setClass(context, NotificationsBroadcast.class);
    intent.setType("NetGameNotifications");
    intent.putExtra("request", "notifictions_jump_to_page");
    // Extras don't count when PendingIntents are matched, so this intent matches the alarm
    // scheduleAlarm set. It has the same action, class and type and request code 0.
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    am.cancel(pi);
  }

}
