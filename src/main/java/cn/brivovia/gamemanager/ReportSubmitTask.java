/*
 * Submits the report in the background and passes the outcome back to the UI thread. It calls
 * submitReport with the listener's fields and stores the result on the activity. If the call
 * throws, the failure path runs instead.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.util.ThreadUtil;

class ReportSubmitTask
  implements Runnable
{
  final ReportConfirmListener listener;

  ReportSubmitTask(ReportConfirmListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    try
    {
      // The activity field is written before ReportResultTask is posted, so the result task reads
      // the value from this attempt.
      listener.activity.initFlag = listener.activity.submitReport(listener.reportId, listener.reportType, listener.reportContent, listener.activity.reportContent);
      ThreadUtil.runOnUiThread(new ReportResultTask(this));
    }
    catch (Exception e)
    {
      // Any exception dismisses the loading dialog here and posts ReportFailureTask, so
      // ReportResultTask does not run.
      e.printStackTrace();
      listener.activity.loadingDialog.dismiss();
      ThreadUtil.runOnUiThread(new ReportFailureTask(this));
    }
  }
}
