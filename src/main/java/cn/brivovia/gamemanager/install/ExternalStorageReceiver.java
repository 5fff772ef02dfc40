/*
 * Turns media broadcasts into an EXTERNAL_STORAGE_STATE event that carries a boolean. The event is
 * posted through the application's event dispatcher, which is reached through the
 * ReceiverRegistrar.
 */
package cn.brivovia.gamemanager.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.brivovia.gamemanager.event.MessageType;

class ExternalStorageReceiver extends BroadcastReceiver {
    final ReceiverRegistrar holder;
    ExternalStorageReceiver(ReceiverRegistrar holder) {
        this.holder = holder;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only ACTION_MEDIA_MOUNTED reports true. Eject and any other action delivered here keep
        // the false default.
        boolean isAvailable = false;
        if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            isAvailable = false;
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            isAvailable = true;
        }

        holder.app.getEventDispatcher().post(
                MessageType.EXTERNAL_STORAGE_STATE, isAvailable, 2);
    }
}
