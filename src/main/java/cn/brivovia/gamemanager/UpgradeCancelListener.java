/*
 * Logs a cancel stat with the offered version when the dialog is cancelled, but only while the
 * activity's message dialog carries the UPGRADE tag.
 */
package cn.brivovia.gamemanager;

import android.content.DialogInterface;

class UpgradeCancelListener implements DialogInterface.OnCancelListener {
	final MainActivity activity;
	final String version;

	UpgradeCancelListener(MainActivity activity, String version) {
		this.activity = activity;
		this.version = version;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if ("UPGRADE".equals(activity.messageDialog.getMessageTag())) {
			activity.app.getStatsReporter().addStat(
					"btn_cancel`zcgxdhk`" + version + "`");
		}
	}
}
