/*
 * Dialog callback that confirms deleting one download task. Confirming removes the task from the
 * download service when one is available, posts a delete event for its record, and logs a stat.
 * Which stat is logged depends on the task's state. Cancelling does nothing.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.ui.DialogCallback;

import java.util.ArrayList;

class DeleteDownloadListener
  implements DialogCallback
{
  final MainActivity activity;
  final DownloadTask item;

  DeleteDownloadListener(MainActivity activity, DownloadTask item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onCancel()
  {
  }

  @Override
  public void onConfirm()
  {
    // When the service is null, the record-delete event and the stat are still sent, so the task
    // is removed only from the record list.
    if (activity.app.getDownloadService() != null)
      activity.app.getDownloadService().deleteTask(item);
    ArrayList records = new ArrayList();
    records.add(item);
    // The event carries a list of records, so the single task is wrapped in a one-element list.
    activity.eventBus.post(MessageType.DELETE_DOWNLOAD_RECORDS, records, 1);
    // Tasks in state 3 log "btn_deleteapk" and return early; every other state falls through to
    // log "btn_delete".
    if (3 == item.state)
    {
      Object[] reportArgs = new Object[3];
      reportArgs[0] = "btn_deleteapk";
      reportArgs[1] = "wdyx_qbyx_pp";
      reportArgs[2] = item.gameId;
      // For a gameId of 42 this logs "btn_deleteapk`wdyx_qbyx_pp`42`", three backtick-terminated
      // fields.
      activity.stats.addStat(String.format("%s`%s`%s`", reportArgs));
      return;
    }
    Object[] reportArgs = new Object[3];
    reportArgs[0] = "btn_delete";
    reportArgs[1] = "wdyx_qbyx_pp";
    reportArgs[2] = item.gameId;
    activity.stats.addStat(String.format("%s`%s`%s`", reportArgs));
  }
}
