/*
 * Forwards each broadcast it receives to NotificationsPushService as a service start, keeping the
 * action and extras; only the push start action is renamed.
 */
package cn.brivovia.gamemanager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands notice and reminder alarms, the push start broadcast and connectivity changes to
 * NotificationsPushService.
 */
public class NotificationsBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        // The copied intent may name this receiver as its component; clearing it lets setClass aim
        // the intent at the service.
        service.setComponent(null);
        service.setClass(context, NotificationsPushService.class);
        if ("cn.brivovia.gamemanager.notifications.push.start.service".equals(intent.getAction())) {
            service.setAction("cn.brivovia.gamemanager.notifications.push");
        }
        context.startService(service);
    }
}
