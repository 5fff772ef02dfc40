/*
 * Handles the upgrade dialog's buttons. Confirm logs a stat and starts the upgrade service with
 * the download URL; cancel logs a stat and stores the rejection time.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.ui.DialogCallback;

class UpgradeDialogListener implements DialogCallback {
	final MainActivity activity;
	final String version;
	final String downloadUrl;

	UpgradeDialogListener(MainActivity activity, String version,
			String downloadUrl) {
		this.activity = activity;
		this.version = version;
		this.downloadUrl = downloadUrl;
	}

	@Override
	public void onConfirm() {
		activity.app.getStatsReporter().addStat(
				"btn_selfupgrade`zcgxdhk`" + version + "`");
		activity.startUpgradeService(downloadUrl);
	}

	@Override
	public void onCancel() {
		activity.app.getStatsReporter().addStat(
				"btn_cancel`zcgxdhk`" + version + "`");
		// Unlike UpgradeCancelListener, this path saves pref_last_reject_upgrade_timestamp, in
		// epoch milliseconds.
		activity.prefs
				.edit()
				.putLong("pref_last_reject_upgrade_timestamp",
						System.currentTimeMillis()).commit();
	}
}
