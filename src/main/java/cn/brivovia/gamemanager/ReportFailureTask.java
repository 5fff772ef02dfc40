/*
 * Runs on the UI thread after a report submission throws, showing a short failure toast.
 */
package cn.brivovia.gamemanager;

class ReportFailureTask
  implements Runnable
{
  final ReportSubmitTask owner;

  ReportFailureTask(ReportSubmitTask owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    owner.listener.activity.app.showShortToast("举报失败");
  }
}
