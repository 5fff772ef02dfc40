/*
 * A callback for the signature conflict dialog. Cancel does nothing; confirm reaches through
 * SignatureResultTask to its parent's activity and item.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.ui.DialogCallback;

/**
 * Confirm on the conflict prompt: starts the uninstall of the installed package with the item's
 * name and keeps the item for a later install.
 */
class SignatureConflictListener
  implements DialogCallback
{
  final SignatureResultTask parent;

  SignatureConflictListener(SignatureResultTask parent)
  {
    this.parent = parent;
  }

  @Override
  public void onCancel()
  {
  }

  @Override
  public void onConfirm()
  {
    parent.parent.activity.uninstallPackage(parent.parent.item.packageName);
    // The pending install is set after the uninstall starts, so that flow cannot yet see it.
    parent.parent.activity.pendingInstall = parent.parent.item;
  }
}
