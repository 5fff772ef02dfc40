/*
 * A dialog cancel listener that reports a quit statistic, built from a fixed key and the tag given
 * at construction, when the activity's message dialog carries the UPGRADE_FORCE tag.
 */
package cn.brivovia.gamemanager;

import android.content.DialogInterface;

/**
 * Logs a back-out of the dialog as a quit, but only when it is the forced upgrade type.
 */
class ForceUpgradeCancelListener
  implements DialogInterface.OnCancelListener
{
  final MainActivity activity;
  /**
   * This is the value added to the stat; it is not the dialog's message tag that the check reads.
   */
  final String tag;

  ForceUpgradeCancelListener(MainActivity activity, String tag)
  {
    this.activity = activity;
    this.tag = tag;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    // Comparing with the constant first keeps a null type from throwing.
    if ("UPGRADE_FORCE".equals(activity.messageDialog.getMessageTag()))
    {
      Object[] reportArgs = new Object[2];
      reportArgs[0] = "btn_quit`qzgxdhk";
      reportArgs[1] = tag;
      // The format gives the fixed key, a backtick, the tag and a trailing backtick; e.g. tag "x"
      // gives the key followed by "`x`".
      activity.app.getStatsReporter().addStat(String.format("%s`%s`", reportArgs));
    }
  }
}
