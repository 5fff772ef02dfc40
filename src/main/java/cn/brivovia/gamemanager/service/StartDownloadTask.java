/*
 * Starts a task at once when fewer than networkType groups are active or its own group already is.
 * Otherwise it parks the task in waitingRecords under its group key and adds new keys to the end
 * of keyQueue for PendingQueueTask. A record containsRecord already finds is skipped. A parked
 * task is marked waiting (state 0), persisted and reported with code "3".
 */
package cn.brivovia.gamemanager.service;

import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

import java.util.ArrayList;

class StartDownloadTask implements Runnable {
  
  final DownloadService service;
  final DownloadTask task;
  
  StartDownloadTask(DownloadService service, DownloadTask task) {
    this.service = service;
    this.task = task;
  }
  
  public void run() {
    String key = AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName);

    // Example: with networkType 2 and two other groups active, a new group waits, while a task of
    // an active group joins it anyway.
    if (service.groupedRecords.size() < service.networkType || service.groupedRecords.containsKey(key)) {
      service.addToGroup(task);
    } else {
      @SuppressWarnings("unchecked")
      ArrayList<DownloadTask> list = (ArrayList<DownloadTask>) service.waitingRecords.get(key);

      if (list == null) {
        // 新分组
        list = new ArrayList<DownloadTask>();
        service.waitingRecords.put(key, list);
        service.keyQueue.add(key);
        list.add(task);
      } else {
        // 是否包含相同任务
        if (!service.containsRecord(list, task)) {
          list.add(task);
        }
      }

      // 等待
      task.state = 0;

      // Type 0 marks the main package, stored by game id and name; other tasks are stored by id.
      if (task.type == 0) {
        service.database.updateTaskProgress(task.gameId, task.packageName, task.downloadedBytes, task.fileLength, 0);
      } else {
        service.database.updatePacketProgress(task.id, task.downloadedBytes, task.fileLength, 0);
      }

      service.sendStateChange(task, "3");
    }
  }

}
