/*
 * Callback for the report dialog, holding the report's id, type and content. Cancelling only logs
 * a stat. Confirming shows a loading dialog, logs a stat and starts ReportSubmitTask in the
 * background. That task, and the result or failure task it posts, read these fields through this
 * listener.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.ui.ReportDialogCallback;
import cn.brivovia.gamemanager.util.ThreadUtil;

class ReportConfirmListener
  implements ReportDialogCallback
{
  final MainActivity activity;
  final String reportId;
  final String reportType;
  final String reportContent;

  ReportConfirmListener(MainActivity activity, String reportId, String reportType, String reportContent)
  {
    this.activity = activity;
    this.reportId = reportId;
    this.reportType = reportType;
    this.reportContent = reportContent;
  }

  @Override
  public void onCancel()
  {
    Object[] reportArgs = new Object[2];
    reportArgs[0] = "btn_cancel`xqy_xq_jb";
    reportArgs[1] = reportId;
    // Example: for reportId "77" this logs "btn_cancel`xqy_xq_jb`77`".
    activity.app.getStatsReporter().addStat(String.format("%s`%s`", reportArgs));
  }

  @Override
  public void onConfirm()
  {
    // The loading dialog is shown before the background work starts; ReportResultTask or the
    // failure path in ReportSubmitTask dismisses it.
    activity.showLoading("正在提交举报中...");
    Object[] reportArgs = new Object[2];
    reportArgs[0] = "btn_confirm`xqy_xq_jb";
    reportArgs[1] = reportId;
    activity.app.getStatsReporter().addStat(String.format("%s`%s`", reportArgs));
    // Submission runs off the UI thread, so the dialog stays responsive while it is pending.
    ThreadUtil.runInBackground(new ReportSubmitTask(this));
  }
}
