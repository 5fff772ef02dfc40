package cn.brivovia.gamemanager;

/**
 * Checks for a new version at once, past the automatic check's gates (notification type 2).
 */
class EnableUpgradeTask
  implements Runnable
{
  final MainActivity activity;

  EnableUpgradeTask(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    activity.slidingMenu.checkNewVersion(true);
  }
}
