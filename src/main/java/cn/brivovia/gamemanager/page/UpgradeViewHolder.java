/*
 * Caches one upgrade-list row's views so the adapter looks them up once when the row is inflated.
 * Position and itemView are refreshed on every bind, and the holder is each button's tag, so the
 * page can tell which row was clicked.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UpgradeViewHolder {
	final MyGamesUpgradePage page;
	ImageView icon;
	TextView nameView;
	TextView currentVersionView;
	TextView newVersionView;
	TextView fileLengthView;
	Button upgradeButton;
	Button installButton;
	Button ignoreButton;
	TextView upgradeDescView;
	TextView titleNowView;
	TextView titleNewView;
	View upgradeDescLayout;
	ImageView divider;
	ImageView listMarkView;
	int position;
	View itemView;
	ProgressBar progressBar;
	TextView progressText;	
	TextView intervalView;
	public UpgradeViewHolder(final MyGamesUpgradePage page) {
		this.page = page;
	}
}
