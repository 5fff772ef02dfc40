/*
 * Checks for root off the UI thread after silent install is switched on. With root it saves the
 * setting; without root it reverts the toggle on the UI thread. Each path records its own stat.
 */
package cn.brivovia.gamemanager.page;

import android.widget.CompoundButton;

import cn.brivovia.gamemanager.util.RootUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

class SilentInstallRunnable implements Runnable
{
		final SettingsFragment fragment;
		final CompoundButton toggle;

		SilentInstallRunnable(SettingsFragment f, CompoundButton checked)
		{
				fragment = f;
				toggle = checked;
		}

		public void run()
		{
				// Only this branch writes true, so without root the stored preference stays
				// unchanged.
				if (RootUtil.hasRoot())
				{
						fragment.prefs.edit().putBoolean("silent_install", true).commit();
						fragment.statsManager.addStat("btn_turnon`gd_sz_jmaz`y`");
				} else
				{
						// The toggle must be changed on the UI thread, so the revert is posted
						// there.
						ThreadUtil.runOnUiThread(new RootDeniedRunnable(this));
						fragment.statsManager.addStat("btn_turnon`gd_sz_jmaz`n`");
				}
		}
}
