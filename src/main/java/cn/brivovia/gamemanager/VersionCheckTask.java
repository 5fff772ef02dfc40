package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.log.Logger;

/**
 * Waits in the background until the recommend data is loaded, then turns the sliding menu off.
 */
class VersionCheckTask
  implements Runnable
{
  final MainActivity activity;

  VersionCheckTask(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    Logger.verbose("checkNewVersion>>>" + activity.recommendLoaded);
    // Poll every two seconds until the activity reports it is ready
    while (!activity.recommendLoaded)
    {
      Logger.verbose("checkNewVersion>>while>" + activity.recommendLoaded);
      try
      {
        Thread.sleep(2000L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    activity.slidingMenu.setMenuEnabled(false);
  }
}
