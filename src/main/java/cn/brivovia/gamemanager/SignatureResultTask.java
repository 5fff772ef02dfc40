/*
 * Acts on the signature check on the UI thread: it hides the loading dialog, then opens the
 * installer for a match or asks the user about the conflict.
 */
package cn.brivovia.gamemanager;

class SignatureResultTask
  implements Runnable
{
  final SignatureCheckTask parent;
  final boolean valid;

  SignatureResultTask(SignatureCheckTask parent, boolean valid)
  {
    this.parent = parent;
    this.valid = valid;
  }

  @Override
  public void run()
  {
    parent.activity.hideLoadingDialog();
    // A mismatch does not open the installer here; SignatureConflictListener gets this task so it
    // can reach the download item.
    if (!valid)
    {
      parent.activity.askReplaceConflict(new SignatureConflictListener(this));
      return;
    }
    parent.activity.openInstaller(parent.item);
  }
}
