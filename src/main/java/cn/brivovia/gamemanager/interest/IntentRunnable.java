/*
 * Runs in the background to refresh one stored notification's text from the server. If that
 * refresh fails, the notification is deleted and the scheduler arms the next one.
 */
package cn.brivovia.gamemanager.interest;

import android.content.Intent;

import cn.brivovia.gamemanager.database.GameNotificationDao;
import cn.brivovia.gamemanager.model.NetGameNotification;

class IntentRunnable implements Runnable {

	final NotificationScheduler owner;
	final Intent intent;
	
	IntentRunnable(NotificationScheduler owner, Intent intent){
		this.owner = owner;
		this.intent = intent;
	}
	
	@Override
	public void run() {
		int id = intent.getIntExtra("_id", 0);
		GameNotificationDao store = owner.repository.getGameNotificationDao();
		if(store!=null){
			NetGameNotification noti = store.getNotification(id);
			if(!owner.fetchGiftDetail(noti))
			{
				store.deleteNotification(id);
				owner.showNext(owner.context);
			}
			
		}
	}

}
