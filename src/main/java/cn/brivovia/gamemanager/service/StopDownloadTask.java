/*
 * Stops the group named by a game id and package name, looking in turn at the active groups, the
 * waiting groups, then the database. Stopped tasks are stored with state 2, and a stop event is
 * posted for the group's first record. The notification id is the key's hash, matching
 * DownloadTaskListener. With notify set, code "4" is sent.
 */
package cn.brivovia.gamemanager.service;

import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

import java.util.List;

class StopDownloadTask implements Runnable {
  
  final DownloadService service;
  final int gameId;
  final String packageName;
  final boolean notify;
  
  StopDownloadTask(DownloadService service, int gameId, String packageName, boolean notify) {
    this.service = service;
    this.gameId = gameId;
    this.packageName = packageName;
    this.notify = notify;
  }
  
  public void run() {
    String key = AppEnvironmentUtil.joinIntAndString(gameId, packageName);
    int id = key.hashCode();
    
    @SuppressWarnings("unchecked")
    List<DownloadTask> list = service.groupedRecords.get(key);

    // 停止正在下载中的分组
    if (list != null && list.size() > 0) {
      DownloadTask record = list.get(0);

      for (int i = 0; i < list.size(); i++) {
        DownloadTask dp = list.get(i);
        cn.brivovia.gamemanager.download.DownloadTask dt = service.runningTasks.get(dp.id);

        // Paused downloads move from runningTasks to idleTasks under the same id; tasks with no
        // running download skip this.
        if (dt != null) {
          dt.pause();
          service.idleTasks.put(dp.id, service.runningTasks.remove(Integer.valueOf(dp.id)));
        }

        // Finished tasks (state 3) keep their state; the rest become 2 in memory and in the
        // database.
        if (dp.state != 3) {
          dp.state = 2;

          if (dp.type == 0) {
            service.database.updateTaskProgress(gameId, packageName, dp.downloadedBytes, dp.fileLength, 2);
          } else {
            service.database.updatePacketProgress(dp.id, dp.downloadedBytes, dp.fileLength, 2);
          }
        }
      }

      // Removed before refreshQueue, so the lower groupedRecords size is already in place when the
      // queue is refreshed.
      service.groupedRecords.remove(key);
      service.eventDispatcher.post(MessageType.DOWNLOAD_EVENT_STOP, record, 3);
      service.refreshQueue();
      service.showPaused(id, list);
      service.updateNotification(id, false);

      if (notify)
        service.sendStateChange(record, "4");
    } else if (service.waitingRecords.containsKey(key)) {

      // 停止等待中的分组
      service.keyQueue.remove(key);
      // A waiting group has no running downloads, so only its queue entry and stored rows change.
      // Every record is written as 2 without a state check, and the in-memory state is left as it
      // was.
      list = service.waitingRecords.remove(key);

      for (int j = 0; j < list.size(); j++) {
        DownloadTask record = list.get(j);

        // 发送任务停止消息
        if (j == 0) {
          service.eventDispatcher.post(MessageType.DOWNLOAD_EVENT_STOP, record, 3);
          service.updateNotification(id, false);
        }

        if (record.type == 0) {
          service.database.updateTaskProgress(gameId, packageName, record.downloadedBytes, record.fileLength, 2);
        } else {
          service.database.updatePacketProgress(record.id, record.downloadedBytes, record.fileLength, 2);
        }
      }

      if (notify)
        if (list.size() > 0) {
          service.sendStateChange(list.get(0), "4");
        }
    } else {
      // 没有找到，从数据库中继续查找
      DownloadTask record = service.database.getTask(gameId, packageName);

      // The stop event and notification update happen only if the database has the record, and a
      // finished record keeps state 3.
      if (record != null) {
        service.eventDispatcher.post(MessageType.DOWNLOAD_EVENT_STOP, record, 3);
        service.updateNotification(id, false);

        if (record.state != 3) {
          if (record.type == 0) {
            service.database.updateTaskProgress(gameId, packageName, record.downloadedBytes, record.fileLength,
                2);
          } else {
            service.database.updatePacketProgress(record.id, record.downloadedBytes, record.fileLength, 2);
          }
        }
      }

      if (notify)
        service.sendStateChange(record, "4");
    }
  }

}
