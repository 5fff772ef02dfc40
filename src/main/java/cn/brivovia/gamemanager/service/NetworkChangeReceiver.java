/*
 * Broadcast receiver that, for any broadcast it gets, only asks the download service to update its
 * network state.
 */
package cn.brivovia.gamemanager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NetworkChangeReceiver extends BroadcastReceiver {
  
  final DownloadService service;
  
  NetworkChangeReceiver(DownloadService service) {
    this.service = service;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    service.updateNetworkState();
  }
  
}
