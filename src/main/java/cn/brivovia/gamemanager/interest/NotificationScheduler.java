/*
 * Keeps a database queue of upcoming gift notifications and drives it with alarms. Incoming
 * intents insert, delete or retime queue rows. After each change, showNext removes past rows and
 * arms two alarms for the earliest remaining row: a show alarm at its time and a detail-fetch
 * alarm a random few minutes before. handleIntent hands an intent carrying "_id" to
 * IntentRunnable, which fills in the row's title and body through fetchGiftDetail or drops the
 * row. notifyById posts a notification, deletes its row and re-arms for the next one. SyncGiftTask
 * applies server time changes through rescheduleTime and showNext.
 */
package cn.brivovia.gamemanager.interest;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.UserGuideActivity;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.database.GameNotificationDao;
import cn.brivovia.gamemanager.database.GiftDao;
import cn.brivovia.gamemanager.model.BookGift;
import cn.brivovia.gamemanager.model.NetGameNotification;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.service.NotificationsBroadcast;
import cn.brivovia.gamemanager.stats.StatUploader;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationScheduler {
	
	/**
	 * Single shared instance, built with the first context passed to getInstance; contexts passed
	 * on later calls are ignored.
	 */
	private static NotificationScheduler instance;
	/**
	 * Upper bound in milliseconds of the random lead the detail-fetch alarm gets before the show
	 * time: 600000 ms is 10 minutes.
	 */
	private static Integer intervalMillis = 600000;
	private NotificationManager notificationManager;
	private static String detailPage = "giftDetail.html";
	/**
	 * Package-visible so IntentRunnable and SyncGiftTask reach the same database manager.
	 */
	DatabaseManager repository = BrivoViaClientApplication.getInstance().getDatabaseManager();
	/**
	 * Looked up once at construction and may be null; several methods fetch the dao again and
	 * null-check it instead.
	 */
	private GameNotificationDao store = repository.getGameNotificationDao();
	/**
	 * The construction context, also used by the background tasks for network calls and alarms.
	 */
	Context context;

	public static NotificationScheduler getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationScheduler(context);
		}
		return instance;
	}

	public NotificationScheduler(Context context) {

		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		this.context = context;

	}
	
	public void handleIntent(Intent intent){
		
		// Handed to a background thread because IntentRunnable does network and database work.
		ThreadUtil.runInBackground(new IntentRunnable(this, intent));
		
	}
		
	/**
	 * Asks the server for one notification's message and stores its title and body. Returns true
	 * only when all of these hold: the reply code starts with "200", data has an entry keyed by
	 * the target id, that entry has a msg with a non-empty title and body, and the dao exists. A
	 * missing key, or a null noti, throws inside the try and yields false, which makes
	 * IntentRunnable delete the row.
	 */
	boolean fetchGiftDetail(NetGameNotification noti){
		
		boolean result = false;
		try {
			
			JSONObject resultObject = null;
			
			// The request body has the form
			// {"list":[{"sceneId":targetId,"getStarttime":giftTime}]}. SyncGiftTask sends several
			// entries to the same endpoint.
			JSONArray sceneArray = new JSONArray();
			JSONObject kaObject = new JSONObject();
			kaObject.put("sceneId", noti.targetId);
			kaObject.put("getStarttime", noti.giftTime);
			sceneArray.put(kaObject);
			JSONObject paramObject = new JSONObject();
			paramObject.put("list", sceneArray);
			resultObject = ApiClient.postJson(paramObject, context,
					"/api/op.ka.msg.listByKaIds");
			if (resultObject != null) {
				Logger.verbose("resultObject : " + resultObject.toString());
				String code = resultObject.getJSONObject("state").getString("code");
				if (code.startsWith("200")) {
					JSONObject data = resultObject.getJSONObject("data");
					// The reply's data object is keyed by the target id as a string, e.g. "42" for
					// targetId 42.
					data = data.getJSONObject(String.valueOf(noti.targetId));
					
					int update = 1;
					if (data.has("msg")) {
						JSONObject msg = data.getJSONObject("msg");
						noti.title = msg.has("title") ? msg.getString("title") : "";
						noti.content = msg.has("body") ? msg.getString("body") : ""; 
						// Only store the message when both title and body are set
						update = !noti.title.equals("")&&!noti.content.equals("")?0:1;
						if(store!=null&&update==0){
							store.updateNotification(noti);
							result = true;
						}
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// Stores the new time moved 30 minutes earlier
	void rescheduleTime(long targetId, long time)
	{
		if(store!=null){
			// Passes 0 as the third argument, the alarmType that createItemById gives gift items.
			// Example: a server time of 1,000,000,000 is stored as 998,200,000.
			store.updateGetGiftTime(targetId, time-1800000, 0);
		}
		
	}
	
	/**
	 * Arms alarms for the earliest future notification, or cancels the show alarm when none is
	 * left. It is called after the queue changes, both here and in the background tasks, so the
	 * alarms follow the queue's head.
	 */
	void showNext(Context context){
		
		NetGameNotification noti = nextPending();
		if(noti!=null){
			scheduleShowAlarm(context, noti.giftTime, noti.id);
			// The detail-fetch alarm is set earlier than the show alarm so title and body can be
			// fetched first. Example: a giftTime of 12:00:00 with a drawn delay of 240000 ms fires
			// the fetch alarm at 11:56:00.
			scheduleGetGiftAlarm(context, subtractRandomDelay(noti.giftTime), noti.id);
		}else{
			cancelShowAlarm(context);
		}
		
	}
	
	/**
	 * Uses its own action and type, so its pending intent differs from the show alarm's. Setting
	 * one never replaces the other, while repeated calls here replace the earlier fetch alarm.
	 */
	private void scheduleGetGiftAlarm(Context context, long showDate, int id) {

		Intent notificationIntent = new Intent(context, NotificationsBroadcast.class);
		notificationIntent.setAction("cn.brivovia.gamemanager.notifications.GetGiftInfoNotification");
		notificationIntent.setClass(context, NotificationsBroadcast.class);
		notificationIntent.setType("GetGiftInfo");
		notificationIntent.putExtra("_id", id);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				notificationIntent, 0x08000000);
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, showDate, pendingIntent);
		
	}
	
	/**
	 * Returns a value in [0, maxDelay) when maxDelay is given.
	 */
	private Integer randomDelay(Integer maxDelay)
	{
		Random rand = new Random();
		
		if(maxDelay!=null)
			return Math.abs(rand.nextInt(maxDelay));
		else
			return Math.abs(rand.nextInt());
	}
		
	/**
	 * Moves the anchor earlier by anywhere from 0 to just under 10 minutes.
	 */
	private long subtractRandomDelay(long anchorDate)
	{
		return anchorDate - randomDelay(intervalMillis);
	}
	
	// Drops expired notifications and returns the earliest pending one
	private NetGameNotification nextPending(){
		
		NetGameNotification  noti = null;
		GameNotificationDao store = repository.getGameNotificationDao();
		if(store != null){
			noti = store.getEarliestNotification();
			// Rows whose time is now or past are deleted one by one. The result is therefore null
			// or strictly in the future, so showNext never arms an alarm for a past time.
			while(noti!=null && noti.giftTime <= System.currentTimeMillis()){
				store.deleteNotification(noti.id);
				noti = store.getEarliestNotification();
			}
		}
		return noti;
	}
	
	/**
	 * Posts the stored notification with this id; an unknown id does nothing.
	 */
	public void notifyById(int id){
		NetGameNotification notification = store.getNotification(id);
		
		if(notification!=null)
		{
			Logger.verbose("notify Time  " + notification.giftTime);
			showNotification(notification, id);
			// recordDisplay uses the object already loaded, so it still works after
			// showNotification has deleted the row.
			recordDisplay(notification);
		}
		
	}
	
	private void recordDisplay(NetGameNotification notification){
		
		StatUploader statUploader = BrivoViaClientApplication.getInstance().getStatsReporter();
		// Only alarm types 0 and 1 produce a stat; other types are shown but not counted. Each
		// stat string is backtick-separated with the target id as its third field.
		switch(notification.alarmType){
		
		case 0:
			statUploader.addStat("noti_display`yd_lbfh`" + notification.targetId + "`");
			break;
		case 1:
			statUploader.addStat("noti_display`gz_kc`" + notification.targetId + "`");
			break;
		}
		
	}
	
	private void showNotification(NetGameNotification notification, int id){
		
		Notification notification1 = buildNotification(context, notification, id);
		notificationManager.notify(id, notification1);
		// Deleting the row before showNext keeps nextPending from picking the same item again.
		GameNotificationDao store = repository.getGameNotificationDao();
		if(store != null){
			store.deleteNotification(id);
		}
		showNext(context);
		// For alarmType 1 the content is also passed to InterestGameNotifier as the game's
		// summary.
		if(notification.alarmType == 1){
			InterestGameNotifier.getInstance().updateGameSummary(notification.gameId, notification.content);
		}
		
	}
	
	private Notification buildNotification(Context context, NetGameNotification noti, int id){
		
		Intent notificationIntent = new Intent(context, UserGuideActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("request", "notifictions_jump_to_page");
		notificationIntent.putExtra("notifications_targert_location", noti.url);
		notificationIntent.putExtra("notifications_type", 3);
		notificationIntent.putExtra("notifications_id", noti.id);
		notificationIntent.putExtra("notification_alarm_type", noti.alarmType);
		notificationIntent.putExtra("notification_target_type", noti.targetId);
		notificationIntent.putExtra("notification_gameId_type", noti.gameId);
		// The type and the request code both carry the id, so each notification gets its own
		// pending intent. Android matches pending intents by action, data, type and class but not
		// extras, so tapping one never opens with another's extras.
		notificationIntent.setType("NotificationsIn" + id);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				id, notificationIntent, 0);

		CharSequence tickerText = noti.title;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(
				R.drawable.notification_icon, tickerText, when);
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_push_notification);
		contentView.setTextViewText(R.id.tvNotifTitle,  tickerText);
		contentView.setTextViewText(R.id.tvNotifText, noti.content);
		contentView.setTextViewText(R.id.tvNotifTime, FileUtil.formatTime(new Date()));
		notification.contentView = contentView;

		notification.contentIntent = contentIntent;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		return notification;
		
	}
	
	/**
	 * Turns a BookGift into an unsaved alarmType 0 notification, or returns null when the dao or
	 * gift is missing. Example: giftId 42 and gameId 7 give the url
	 * "giftDetail.html?sceneId=42&gameId=7". The id field is left unset.
	 */
	private NetGameNotification createItemById(int id){
		
		NetGameNotification notification = null;
		GiftDao store =  repository.getBookGiftDao();
		if(store!=null){
			BookGift gift = store.getGiftById(id);
			if(gift!=null){
				notification = new NetGameNotification();
				notification.alarmType = 0;
				notification.targetId = gift.giftId;
				notification.url = detailPage + "?sceneId=" + gift.giftId + "&gameId=" + gift.gameId;
				notification.giftTime = gift.getGiftTime;
			}
		}
		return notification;
		
	}
	
	public void handleNotificationIntent(Intent intent){
		
		
		// "NotificationType" selects the action applied to each id in "_Ids": 0 inserts a new row,
		// 1 deletes rows with the same target and type, 2 updates their time. Any other value
		// changes nothing. Ids whose gift is missing are skipped.
		int type = intent.getIntExtra("NotificationType", 0);
		ArrayList<Integer> giftIds = intent.getIntegerArrayListExtra("_Ids");
		GameNotificationDao store = repository.getGameNotificationDao();
		if(store!=null){
			if(type == 0){
				for(Integer id : giftIds){
					NetGameNotification noti = createItemById(id);
					if(noti!=null)
						store.insertNotification(noti);
				}
			}else if(1 == type){
				for(Integer id : giftIds){
					NetGameNotification noti = createItemById(id);
					if(noti!=null)
					store.deleteByTargetAndType(noti.targetId, noti.alarmType);
				}
			}else if(2 == type){
				for(Integer id : giftIds){
					NetGameNotification noti = createItemById(id);
					if(noti!=null){
						Logger.verbose("tartgetid: " + noti.targetId + "alarmType: " + noti.alarmType);
						store.updateGetGiftTime(noti.targetId, noti.giftTime, noti.alarmType);
					}
				}
			}
			
			// Re-arms the alarms whichever type was handled, since the head of the queue may have
			// changed.
			showNext(context);
		}
	}
	
	/**
	 * Arms the show alarm. Its action and type match cancelShowAlarm's intent, and pending intents
	 * are matched without extras, so that cancel finds this alarm. A new call replaces the pending
	 * one, leaving at most one show alarm.
	 */
	private void scheduleShowAlarm(Context context, long showDate, int id) {
		
		Logger.verbose("showTime: " + showDate + "_id" + id);
		Intent notificationIntent = new Intent(context, NotificationsBroadcast.class);
		notificationIntent.setAction("cn.brivovia.gamemanager.notifications.showNotification");
		notificationIntent.setClass(context, NotificationsBroadcast.class);
		notificationIntent.setType("NetGameNotifications");
		notificationIntent.putExtra("_id", id);
		notificationIntent.putExtra("showType", 1);
		notificationIntent.putExtra("request", "notifictions_jump_to_page");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				notificationIntent, 0x08000000);
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, showDate, pendingIntent);
	}
	
	/**
	 * Cancels only the show alarm; the detail-fetch alarm's intent has a different action and
	 * type.
	 */
	private void cancelShowAlarm(Context context)
	{
		Intent notificationIntent = new Intent(context, NotificationsBroadcast.class);
		notificationIntent.setAction("cn.brivovia.gamemanager.notifications.showNotification");
		notificationIntent.setClass(context, NotificationsBroadcast.class);
		notificationIntent.setType("NetGameNotifications");
		notificationIntent.putExtra("request", "notifictions_jump_to_page");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				notificationIntent, 0);
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
	    alarm.cancel(pendingIntent);
	}
	
	/**
	 * Syncs gift times with the server on a background thread.
	 */
	public void syncGiftTimes(){
		
		ThreadUtil.runInBackground(new SyncGiftTask(this));
		
	}
	
}
