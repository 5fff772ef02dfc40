/*
 * Receives the life-cycle callbacks of one download task and mirrors them into the task object,
 * the database, the event dispatcher and a status-bar notification. Tasks that share a game id and
 * package name form one group under a joined key. Each group shares one Notification, stored in
 * the service under the key's hash, and one speed list in which each listener owns a slot.
 * Combined progress is shown only once every task in the group has started. The finish step runs
 * only when every task has reached state 3.
 */
package cn.brivovia.gamemanager.service;

import android.app.Notification;
import android.view.View;
import android.widget.RemoteViews;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.download.DownloadException;
import cn.brivovia.gamemanager.download.DownloadListener;
import cn.brivovia.gamemanager.download.AbortException;
import cn.brivovia.gamemanager.download.RetryExhaustedException;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.model.ScheduledItem;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.jar.JarFile;

class DownloadTaskListener implements DownloadListener {
  
  final DownloadService service;
  DownloadTask task;
  private String title;
  private String key;
  private int notificationId;
  /**
   * Speed list obtained from the service and shared by the whole group; index is this listener's
   * own slot in it.
   */
  private List<Integer> progressList;
  private int index;
  /**
   * Shared by every listener of the group, so all of them redraw the same notification.
   */
  Notification notification;
  
  public DownloadTaskListener(final DownloadService service, DownloadTask task, String title) {
    this.service = service;
    this.task = task;
    this.title = title;
    // This is the same joined key the other service tasks use for the group maps. Its hash is also
    // the notification id, as StopDownloadTask computes it.
    this.key = AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName);
    this.notificationId = key.hashCode();
    this.progressList = service.getGroup(key);
    // Appends a zero-speed slot for this task, and index records its position, so a group of two
    // gets slots 0 and 1.
    progressList.add(0);
    this.index = progressList.size() - 1;

    // Reuses the group's notification if another listener already built it; otherwise builds one
    // with the custom layout and stores it for the group's later tasks.
    notification = service.notifications.get(notificationId);

    if (notification == null) {
      notification = new Notification();
      notification.contentView = new RemoteViews(service.getPackageName(),
          R.layout.custom_notification);
      notification.contentIntent = service.pendingIntent;
      service.notifications.put(notificationId, notification);
    }
  }
  
  @Override
  public void onPrepare() {
    task.state = 0;
    service.eventDispatcher.post(MessageType.DOWNLOAD_EVENT_PREPARE, task, 2);

    if (task.type == 0) {
      service.database.updateTaskProgress(task.gameId, task.packageName, -1L, -1L, 0);
    } else {
      service.database.updatePacketProgress(task.id, -1L, -1L, 0);
    }

    // The task's group must already be in groupedRecords here, since this reads the list without a
    // null check.
    List<DownloadTask> list = service.groupedRecords.get(key);
    boolean showInfo = true;

    // 同组中已有任务在下载时不显示等待信息
    if (list.size() > 1) {
      for (int i = 0; i < list.size(); i++) {
        DownloadTask dp = list.get(i);
        // A sibling with a state above 0 other than 3 has started (1) or been stopped (2, as
        // StopDownloadTask sets). In that case the group's view is not replaced by the waiting
        // text.
        if (dp.state > 0 && dp.state != 3) {
          showInfo = false;
          break;
        }
      }
    }

    notification.icon = android.R.drawable.stat_sys_download;

    if (showInfo) {
      notification.tickerText = title + " 等待下载";
      notification.contentView.setTextViewText(R.id.tvNotifTitle, title);
      notification.contentView.setTextViewText(R.id.tvNotifText1, "等待下载...");
      notification.contentView.setTextViewText(R.id.tvNotifText2, "");
      notification.contentView.setTextViewText(R.id.tvNotifTime, FileUtil.formatTime(new Date()));
      notification.contentView.setViewVisibility(R.id.progressBarWrapper, View.GONE);
      
      // The notification that held the foreground slot is posted again as a plain notification
      // before this group's notification takes the slot.
      Notification oldNotification = service.notifications.get(service.foregroundId);

      if (oldNotification != null) {
        service.notificationManager.notify(service.foregroundId, oldNotification);
      }

      service.foregroundId = notificationId;
      service.startForeground(notificationId, notification);
    }
  }
  
  @Override
  public void onStart(long start, long end) {
    progressList.set(index, 0);
    task.fileLength = end;
    task.state = 1;

    if (task.type == 0) {
      service.database.updateTaskProgress(task.gameId, task.packageName, start, end, 1);
    } else {
      service.database.updatePacketProgress(task.id, start, end, 1);
    }

    List<DownloadTask> list = service.groupedRecords.get(key);
    boolean begin = true;

    // 同组所有任务都已开始后才汇总显示
    if (list.size() > 1) {
      for (int i = 0; i < list.size(); i++) {
        DownloadTask dp = list.get(i);

        // The callback's own start and end already cover this task, so only the siblings' bytes
        // and lengths are added. Example: this task at 0 of 100 and a sibling at 30 of 200 give 30
        // of 300, shown as 10%.
        if (dp.id != task.id) {
          start += dp.downloadedBytes;
          end += dp.fileLength;
        }

        // This task was set to state 1 above, so only a sibling that is still waiting stops the
        // summary. Nothing is then shown until the last task starts.
        if (dp.state < 1) {
          begin = false;
          break;
        }
      }
    }

    if (begin) {
      service.eventDispatcher.post(MessageType.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH,
          new ScheduledItem(task, start, end, 0), 1);
      notification.contentView.setViewVisibility(R.id.progressBarWrapper, View.VISIBLE);
      double progress = start * 100.0F / end;
      notification.contentView.setProgressBar(R.id.progressBar, 100, (int) progress, false);
      notification.contentView.setTextViewText(R.id.tvNotifText1, FileUtil.formatPercent(progress));
      notification.contentView.setTextViewText(R.id.tvNotifText2, "下载中");
    }
  }
  
  @Override
  public void onProgress(long start, long end, int speed) {
    progressList.set(index, speed);
    task.downloadedBytes = start;

    List<DownloadTask> list = service.groupedRecords.get(key);
    int speeds = 0;

    // If the group is missing, for example after StopDownloadTask removed it, the display update
    // is skipped, though the slot and byte count above are still written.
    if (list != null) {
      if (list.size() > 1) {
        long finalStart = 0;
        long finalEnd = 0;
        boolean finish = true;

        // Example: one task at 50 of 100 bytes with speed 10 and another at 30 of 200 with speed
        // 20 show 80 of 300 at 30 per second. If any task is still below state 1, nothing is
        // shown.
        for (int i = 0; i < list.size(); i++) {
          DownloadTask dp = list.get(i);

          finalStart += dp.downloadedBytes;
          finalEnd += dp.fileLength;

          if (dp.state < 1) {
            finish = false;
            break;
          }
        }

        for (int i = 0; i < progressList.size(); i++) {
          speeds += progressList.get(i);
        }

        if (finish) {
          updateProgress(finalStart, finalEnd, speeds);
        }
      } else {
        updateProgress(start, end, speed);
      }
    }
  }
  
  private void updateProgress(long start, long end, int speed) {
    // A total of 0 or less skips both the event and the redraw, so the percentage never divides by
    // zero.
    if (end > 0) {
      service.eventDispatcher.post(MessageType.DOWNLOAD_EVENT_PROGRESS_UPDATE,
          new ScheduledItem(task, start, end, speed), 1);

      double progress = start * 100.0F / end;
      notification.contentView.setProgressBar(R.id.progressBar, 100, (int) progress, false);

      String text = FileUtil.formatPercent(progress) + "(" + FileUtil.formatSize((long) speed) + "/s)";
      
      if (speed > 0) {
        // Remaining seconds are the bytes left divided by the speed, in whole numbers: 220 bytes
        // left at 30 per second give 7. A result of 0 adds no time text.
        int second = (int) ((end - start) / speed);
        if (second > 0) {
          text = text + " 还剩" + FileUtil.formatDuration(second);
        }
      }

      notification.contentView.setTextViewText(R.id.tvNotifText1, text);
      service.notificationManager.notify(notificationId, notification);
    }
  }
  
  @Override
  public void onFinish(long start, long end, int speed) {
    task.state = 3;
    progressList.set(index, 0);

    if (task.type == 0) {
      service.database.updateTaskProgress(task.gameId, task.packageName, start, end, 3);
      service.app.getStatsReporter().addStat("downsuccess`" + task.gameId + "`" + end + "`" + speed);
      
      boolean validJar = true;
      // Opening the downloaded file as a jar tests that it is a readable archive. Any exception
      // counts as invalid, and only the stat records the result.
      try{
     	 JarFile jar = new JarFile(task.apkPath);
     	 jar.close();
       }
      catch( Exception e )
      {
    	  validJar = false;
      }
      service.app.getStatsReporter().addStat("btn_checkapk`" + (validJar?1:0) + "`" + task.gameId+"`");
      Logger.verbose("btn_checkapk>>>" + (validJar?1:0));
    } else {
      service.database.updatePacketProgress(task.id, start, end, 3);
      service.app.getStatsReporter().addStat("downdpsuccess`" + task.id + "`" + end + "`" + speed);
    }

    // Dropping the finished download from the running map means StopDownloadTask has nothing to
    // pause for it.
    service.runningTasks.remove(Integer.valueOf(task.id));

    @SuppressWarnings("unchecked")
    ArrayList<DownloadTask> list = (ArrayList<DownloadTask>) service.groupedRecords.get(key);
    boolean complete = true;

    if (list != null) {
      if (list.size() > 1) {
        for (int i = 0; i < list.size(); i++) {
          DownloadTask dp = list.get(i);
          if (dp.state != 3) {
            complete = false;
            break;
          }
        }
      }

      // A one-task group skips the loop above and counts as complete at once. Install status and
      // onDownloadFinished get the group's first record, which need not be this task, while the
      // complete event carries this task.
      if (complete) {
        // 下载完成
        DownloadTask record = list.get(0);
        notification.tickerText = title + "下载完成";
        notification.icon = android.R.drawable.stat_sys_download_done;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentView.setTextViewText(R.id.tvNotifText1, "下载完成");
        notification.contentView.setViewVisibility(R.id.tvNotifText2, View.GONE);
        notification.contentView.setViewVisibility(R.id.progressBarWrapper, View.GONE);

        // Removing the group lowers the groupedRecords size that the start checks compare with
        // networkType.
        service.groupedRecords.remove(key);

        if (service.preferences.getBoolean("prefs_key_ring", true)) {
          service.playFinishSound(service);
        }

        // 发送安装消息
        service.sendInstallStatus(record, 1);
        service.eventDispatcher.post(MessageType.DOWNLOAD_EVENT_COMPLETE, task, 2);
        service.onDownloadFinished(record);
        service.updateNotification(key.hashCode(), false);
      }
    }

  }
  
  @Override
  public void onError(long time, Throwable error) {
    // The task goes back to state 0 before stopTask runs. The "4" sent after it is the same code
    // StopDownloadTask sends.
    task.state = 0;
    service.eventDispatcher.post(MessageType.DOWNLOAD_EVENT_ERROR, task, 2);
    service.stopTask(task.gameId, task.packageName, true);
    service.sendStateChange(task, "4");

    // A toast appears only when the lowercased message mentions ENOSPC or no space, but every
    // IOException is counted under the nospace stat label.
    if (error instanceof IOException) {
      String msg = error.getMessage();
      if (msg != null) {
        msg = msg.toLowerCase();
        if (msg.contains("enospc") || msg.contains("no space")) {
          service.app.showShortToastOnUi("内存卡空间不足,下载失败.");
        }
      }
      service.app.getStatsReporter().addStat("downloadfailed`nospace`" + task.gameId + "`");
    } else if (error instanceof DownloadException) {
      service.app.getStatsReporter().addStat("downloadfailed`reach_max_retry`" + task.gameId + "`");
    } else if (error instanceof AbortException) {
      service.app.getStatsReporter().addStat("downloadfailed`wrong_status_code`" + task.gameId + "`");
    } else if (error instanceof RetryExhaustedException) {
      service.app.getStatsReporter().addStat("downloadfailed`zero_content_length`" + task.gameId + "`");
    }
  }

}
