/*
 * Listens for the upgrade dialog being cancelled and aborts the checker's in-flight HTTP request,
 * if one has been created.
 */
package cn.brivovia.gamemanager.util;

import android.content.DialogInterface;

class AbortRequestListener implements DialogInterface.OnCancelListener {

    final UpgradeChecker checker;

    AbortRequestListener(UpgradeChecker checker) {
        this.checker = checker;
    }

    public void onCancel(DialogInterface dialog) {
        if (checker.request != null) checker.request.abort();
    }
}
