/*
 * Holds the four views of one monitor list row so MonitorAdapter can refill them without repeated
 * lookups.
 */
package cn.brivovia.gamemanager.page;

import android.widget.ImageView;
import android.widget.TextView;

class MonitorViewHolder {
	/** 外部类 */
	final NetworkMonitorPage page;

	MonitorViewHolder(NetworkMonitorPage page) {
		this.page = page;
	}

	ImageView icon;
	TextView nameText;
	TextView usageText;
	TextView trafficText;
}
