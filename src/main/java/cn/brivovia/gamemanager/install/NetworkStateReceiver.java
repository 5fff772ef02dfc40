/*
 * Reacts to a connectivity broadcast by reading the current network type, storing it on the
 * application, and posting it as NETWORK_STATE_CHANGED. It then posts the same type as a one-key
 * JSON string, {"network_type": value}, as SETTINGS_CHANGED.
 */
package cn.brivovia.gamemanager.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.network.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkStateReceiver extends BroadcastReceiver {
    final ReceiverRegistrar holder;
    NetworkStateReceiver(ReceiverRegistrar holder) {
        this.holder = holder;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkType netType = NetworkUtil.getNetworkType(context);
        // The type is stored before either post, so a listener that reads it back from the
        // application already sees the new value.
        holder.app.setNetworkType(netType);

        holder.app.getEventDispatcher().post(
                MessageType.NETWORK_STATE_CHANGED, netType, 2);
        // A JSONException can only come from building the settings object. It is printed, and the
        // NETWORK_STATE_CHANGED post above stands.
        try {
            JSONObject settings = new JSONObject();
            settings.put("network_type", netType.getValue()); // 网络类型
            holder.app.getEventDispatcher().post(MessageType.SETTINGS_CHANGED, settings.toString(),
                    2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
