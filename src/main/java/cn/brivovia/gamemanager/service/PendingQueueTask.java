/*
 * Moves waiting groups, oldest key first, into the active groups while fewer than networkType
 * groups run; a group already active takes all its records.
 */
package cn.brivovia.gamemanager.service;

import cn.brivovia.gamemanager.model.DownloadTask;

import java.util.List;

class PendingQueueTask implements Runnable {
  
  final DownloadService service;
  
  PendingQueueTask(DownloadService service) {
    this.service = service;
  }
  
  public void run() {
    while (true) {
      String key = service.keyQueue.peek();
      if (key == null) return;

      @SuppressWarnings("unchecked")
      List<DownloadTask> list = service.waitingRecords.get(key);

      // Every queued key needs a list in waitingRecords. If the limit stops a group midway, its
      // key and whole list remain for the next run.
      for (int i = 0; i < list.size(); i++) {
        DownloadTask record = list.get(i);

        // 如果已达最大同时下载数量，则退出
        if (service.groupedRecords.size() < service.networkType || service.groupedRecords.containsKey(key)) {
          service.addToGroup(record);
        } else return;
      }

      service.keyQueue.poll();
      service.waitingRecords.remove(key);
    }
  }
  
}
