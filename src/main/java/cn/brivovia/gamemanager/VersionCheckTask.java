package cn.brivovia.gamemanager;

import android.os.SystemClock;

import cn.brivovia.gamemanager.log.Logger;

/**
 * Waits in the background until the recommend data is loaded, then runs the automatic version check.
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
    // The check starts 5000 ms after init so startup work goes first.
    SystemClock.sleep(5000L);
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
    activity.slidingMenu.checkNewVersion(false);
  }
}
