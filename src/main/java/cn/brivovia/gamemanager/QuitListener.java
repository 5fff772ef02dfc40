/*
 * Quit dialog callback: confirming logs a "quit```" stat and then finishes the activity.
 * Cancelling leaves the activity open.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.ui.DialogCallback;

class QuitListener
  implements DialogCallback
{
  final MainActivity activity;

  QuitListener(MainActivity activity)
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
    // The stat is queued before finish() so it is recorded while the activity still exists.
    activity.app.getStatsReporter().addStat("quit```");
    activity.finish();
  }
}
