/*
 * Background step for a confirmed quit: logs the quit stat, then stops every download in the
 * service, passing true to stopAll.
 */
package cn.brivovia.gamemanager;

class QuitStatsTask
  implements Runnable
{
  final QuitConfirmListener owner;

  QuitStatsTask(QuitConfirmListener owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    owner.activity.app.getStatsReporter().addStat("quit```");
    owner.activity.app.getDownloadService().stopAll(true);
  }
}
