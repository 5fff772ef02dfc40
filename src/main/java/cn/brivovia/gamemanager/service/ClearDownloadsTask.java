/*
 * Runnable that clears the queue of waiting group keys, then passes the waiting and the active
 * group maps to stopGroups with the force flag.
 */
package cn.brivovia.gamemanager.service;

class ClearDownloadsTask implements Runnable {
  
  final DownloadService service;
  final boolean forceClear;
  
  ClearDownloadsTask(DownloadService service, boolean forceClear) {
    this.service = service;
    this.forceClear = forceClear;
  }
  
  public void run() {
    service.keyQueue.clear();
    service.stopGroups(service.waitingRecords, forceClear);
    service.stopGroups(service.groupedRecords, forceClear);
  }
  
}
