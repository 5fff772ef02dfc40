/*
 * List adapter for the traffic monitor page that reads its rows straight from the page's apps
 * list, so that list must be assigned before the adapter is built. Each row shows the app name,
 * the play time from TrafficMonitor, and the Wi-Fi and mobile byte counts, plus the installed
 * game's icon or a default one. Rows are inflated once and then reused through a MonitorViewHolder
 * stored as the view's tag.
 */
package cn.brivovia.gamemanager.page;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.model.MonitorItem;
import cn.brivovia.gamemanager.modules.TrafficMonitor;
import cn.brivovia.gamemanager.util.FileUtil;

class MonitorAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	/** 外部类 */
	final NetworkMonitorPage page;

	MonitorAdapter(NetworkMonitorPage page) {
		this.page = page;
	}

	@Override
	public int getCount() {
		return page.apps.size();
	}

	@Override
	public Object getItem(int arg0) {
		return page.apps.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The row position serves as the id.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MonitorViewHolder holder;
		// A recycled row already carries its holder in its tag, so findViewById runs only for
		// freshly inflated rows.
		if (convertView == null) {
			convertView = LayoutInflater.from(page.context).inflate(
					R.layout.more_network_monitor_listview_item, null);
			holder = new MonitorViewHolder(page);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivAppIcon);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tvAppName);
			holder.usageText = (TextView) convertView
					.findViewById(R.id.tvUsageMsg);
			holder.trafficText = (TextView) convertView
					.findViewById(R.id.tvNetMsg);
			convertView.setTag(holder);
		} else {
			holder = (MonitorViewHolder) convertView.getTag();
		}

		MonitorItem item = (MonitorItem) getItem(position);

		// Null when the game info manager has no installed game for this package; the name and
		// icon then fall back.
		InstalledPackage installedApp = page.app.getGameInfoManager()
				.getInstalledGame(item.packageName);

		if (installedApp != null) {
			// With a rank above zero the stored label is shown; with a rank of 0 or below the
			// label is read from the system package manager.
			if (installedApp.rank > 0) {
				holder.nameText.setText(installedApp.label);
			} else {
				holder.nameText.setText(installedApp.packageInfo.applicationInfo
						.loadLabel(page.app.getPackageManager()));
			}
		} else {
			// A package with no installed game record shows its raw package name.
			holder.nameText.setText(item.packageName);
		}

		holder.usageText.setText(TrafficMonitor.formatPlayTime(item.startTime, item.endTime));
		// Example shape: "WiFi：<wifi> | 2G/3G：<mobile>", each value formatted by
		// FileUtil.formatSize.
		holder.trafficText.setText("WiFi："
				+ FileUtil.formatSize(item.wifi) + " | 2G/3G："
				+ FileUtil.formatSize(item.gprs));

		loadAppIcon(installedApp, holder.icon);

		return convertView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * An installed app gets its icon from the package manager, and a null app gets the bundled
	 * default drawable.
	 */
	private void loadAppIcon(InstalledPackage app, ImageView icon) {
		if (app == null) {
			icon.setImageResource(R.drawable.default_icon_9u);
		} else {
			icon.setImageDrawable(app.packageInfo.applicationInfo
					.loadIcon(page.app.getPackageManager()));
		}
	}
}
