/*
 * Shows the stored text as a long toast through the application when the task runs.
 */
package cn.brivovia.gamemanager;

class DelayedLaunchTask
  implements Runnable
{
  final BrivoViaClientApplication app;
  final String arg;

  DelayedLaunchTask(BrivoViaClientApplication app, String arg)
  {
    this.app = app;
    this.arg = arg;
  }

  @Override
  public void run()
  {
    app.showLongToast(arg);
  }
}
