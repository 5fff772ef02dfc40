/*
 * After a two-second sleep, starts each registered service class that isn't running, but only for
 * the check action. It sets the check alarm again only if at least one service had to be started.
 */
package cn.brivovia.gamemanager.service;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;


class ServiceCheckTask implements Runnable {
  
  final CheckService service;
  final Intent intent;
  final Context context;
  
  ServiceCheckTask(CheckService service, Intent intent, Context context) {
    this.service = service;
    this.intent = intent;
    this.context = context;
  }
  
  public void run() {
    SystemClock.sleep(2 * 1000L);

    if (intent.getAction().equals(CheckService.actionName)) {
      Boolean scheduled = false;

      for (Class<?> cls : CheckService.registeredClasses) {
        if (!CheckService.isServiceRunning(context, cls.getName())) {
          Intent i = new Intent(context, cls);
          context.startService(i);
          scheduled = true;
        }
      }

      if (scheduled) {
        CheckService.scheduleAlarm(context);
      }
    }
  }
  
}
