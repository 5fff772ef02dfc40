/*
 * Background thread that keeps checking SD card size for as long as the application's
 * serviceRunning flag stays true.
 */
package cn.brivovia.gamemanager;

import android.os.SystemClock;

class PeriodicTaskThread extends Thread
{
  final BrivoViaClientApplication app;

  PeriodicTaskThread(BrivoViaClientApplication app)
  {
    this.app = app;
  }

  @Override
  public void run()
  {
    // The flag is read only between rounds, so clearing it stops the loop after the current sleep
    // ends.
    while (app.serviceRunning)
      try
      {
        app.checkSdcardSize();
        // The pause is read again each round, in milliseconds, from sdcardLock's int value.
        SystemClock.sleep(app.sdcardLock.intValue());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }
}
