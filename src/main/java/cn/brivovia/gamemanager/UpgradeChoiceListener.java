/*
 * Upgrade prompt callback that carries a stat tag and the upgrade URL. Both choices log a stat
 * with the tag. Cancelling then closes the activity, while confirming starts downloading the
 * upgrade.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.ui.DialogCallback;

class UpgradeChoiceListener
  implements DialogCallback
{
  final MainActivity activity;
  final String tag;
  final String upgradeUrl;

  UpgradeChoiceListener(MainActivity activity, String tag, String upgradeUrl)
  {
    this.activity = activity;
    this.tag = tag;
    this.upgradeUrl = upgradeUrl;
  }

  @Override
  public void onCancel()
  {
    Object[] reportArgs = new Object[2];
    reportArgs[0] = "btn_quit`qzgxdhk";
    reportArgs[1] = tag;
    activity.app.getStatsReporter().addStat(String.format("%s`%s`", reportArgs));
    // Declining the upgrade ends the activity, so the user can't stay on the current version here.
    activity.finish();
  }

  @Override
  public void onConfirm()
  {
    Object[] reportArgs = new Object[2];
    reportArgs[0] = "btn_selfupgrade`qzgxdhk";
    reportArgs[1] = tag;
    activity.app.getStatsReporter().addStat(String.format("%s`%s`", reportArgs));
    // Confirming keeps the activity open and downloads from upgradeUrl.
    activity.startDownload(upgradeUrl);
  }
}
