/*
 * Resumes a stopped group from the database. The main task is enqueued first, then its patch task
 * if one exists, and a resume event reports their combined progress. Without a main record, only
 * the waiting entry is cleared.
 */
package cn.brivovia.gamemanager.service;

import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.model.ScheduledItem;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

class ResumeDownloadTask implements Runnable {
  
  final DownloadService service;
  final int gameId;
  final String packageName;
  final boolean notify;
  
  ResumeDownloadTask(DownloadService service, int gameId, String packageName, boolean notify) {
    this.service = service;
    this.gameId = gameId;
    this.packageName = packageName;
    this.notify = notify;
  }
  
  public void run() {
    String key = AppEnvironmentUtil.joinIntAndString(gameId, packageName);
    service.waitingGroups.remove(key);
    DownloadTask record = service.database.getTask(gameId, packageName);

    if (record != null) {
      service.enqueue(record);
      ScheduledItem scheduledItem = new ScheduledItem(record, record.downloadedBytes, record.fileLength, 0);
      DownloadTask updateRecord = service.database.getPacketTask(gameId, packageName);

      if (updateRecord != null) {
        // Example: the main task at 40 of 100 bytes and the patch at 5 of 20 give an event of 45
        // of 120.
        scheduledItem.startTime = scheduledItem.startTime + updateRecord.downloadedBytes;
        scheduledItem.endTime = scheduledItem.endTime + updateRecord.fileLength;
      }

      service.eventDispatcher.post(MessageType.DOWNLOAD_EVENT_RESUME, scheduledItem, 3);

      // "3" is the code StartDownloadTask also sends for a waiting task.
      if (notify)
        service.sendStateChange(record, "3");
      DownloadTask downloadPatch = service.database.getPacketTask(gameId, packageName);

      if (downloadPatch != null) {
        service.enqueue(downloadPatch);
      }
    }
  }

}
