package cn.brivovia.gamemanager;

/**
 * Turns the sliding menu back on, undoing the wait task's switch-off.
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
    activity.slidingMenu.setMenuEnabled(true);
  }
}
