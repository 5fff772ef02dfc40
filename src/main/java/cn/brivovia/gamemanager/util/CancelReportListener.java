/*
 * Cancel listener for the upgrade dialog. It reports a cancel statistic tagged with this app's
 * version name, the same string that the dialog's first button records.
 */
package cn.brivovia.gamemanager.util;

import android.content.DialogInterface;

import cn.brivovia.gamemanager.BrivoViaClientApplication;

class CancelReportListener implements DialogInterface.OnCancelListener {

    final UpgradeChecker checker;

    CancelReportListener(UpgradeChecker checker) {
        this.checker = checker;
    }

    public void onCancel(DialogInterface dialog) {
        // 统计
        BrivoViaClientApplication.getInstance().getStatsReporter()
                .addStat("btn_cancel`zcgxdhk`" + AppInfoUtil.getVersionName(checker.context) + "`");
    }
}
