/*
 * Runs on the UI thread after a submission attempt and reacts to its result. A true initFlag
 * dismisses the loading dialog and the report dialog and thanks the user. Otherwise it dismisses
 * only the loading dialog and shows a failure toast.
 */
package cn.brivovia.gamemanager;

class ReportResultTask
  implements Runnable
{
  final ReportSubmitTask owner;

  ReportResultTask(ReportSubmitTask owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    // initFlag holds submitReport's result, which ReportSubmitTask stores before posting this
    // task.
    if (owner.listener.activity.initFlag)
    {
      owner.listener.activity.loadingDialog.dismiss();
      owner.listener.activity.app.showShortToast("感谢你的参与!");
      owner.listener.activity.reportDialog.dismiss();
      return;
    }
    // On failure the report dialog stays open, so the user can try again.
    owner.listener.activity.loadingDialog.dismiss();
    owner.listener.activity.app.showShortToast("举报失败");
  }
}
