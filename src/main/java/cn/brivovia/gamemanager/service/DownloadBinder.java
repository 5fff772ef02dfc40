/*
 * Binder that carries the download service instance to clients that bind to it.
 */
package cn.brivovia.gamemanager.service;

import android.os.Binder;

public class DownloadBinder extends Binder {
  
  final DownloadService service;
  
  public DownloadBinder(DownloadService service) {
    this.service = service;
  }
  
}
