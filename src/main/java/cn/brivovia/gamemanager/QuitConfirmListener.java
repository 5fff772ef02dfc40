package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.ui.DialogCallback;
import cn.brivovia.gamemanager.util.ThreadUtil;

/**
 * Confirm handler for quitting from the message dialog.
 */
class QuitConfirmListener
  implements DialogCallback
{
  final MainActivity activity;

  QuitConfirmListener(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onCancel()
  {
  }

  @Override
  public void onConfirm()
  {
    // Stats and stopping downloads run in the background only when "continue downloading after
    // exit" was unticked, so finish is never held back by them.
    if ((activity.messageDialog.isCheckBoxVisible()) && (!activity.messageDialog.isCheckBoxChecked()))
      ThreadUtil.runInBackground(new QuitStatsTask(this));
    activity.finish();
  }
}
