/*
 * Adapter for an expandable list whose groups are the page's groups entries, each a list of
 * GameItem rows. Group 0 rows get the upgrade label, show notes when their state says expanded,
 * and show a list mark. Rows in other groups use the page's ignoreCancelText and always collapse
 * their notes. Each child view reuses an UpgradeViewHolder from its tag, and every row button
 * points back to that holder so the page, which is the click listener, can find the row. Download
 * display is left to the page's bindItemState.
 */
package cn.brivovia.gamemanager.page;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.model.UpgradeInfo;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.List;

public class UpgradeListAdapter extends BaseExpandableListAdapter {
	/**
	 * Supplies groups, context, resources and the package manager, and listens for clicks on the
	 * row buttons.
	 */
	final MyGamesUpgradePage page;

	public UpgradeListAdapter(final MyGamesUpgradePage page) {
		this.page = page;
	}

	/**
	 * Indexes page.groups and then the inner list, so both positions must be in range.
	 */
	public Object getChild(final int groupPosition, final int childPosition) {
		return ((List) page.groups.get(groupPosition)).get(childPosition);
	}

	/**
	 * Child ids are positions within the group and change as rows move, which matches hasStableIds
	 * returning false.
	 */
	public long getChildId(final int groupPosition, final int childPosition) {
		return childPosition;
	}

	/**
	 * Builds a holder only when no recycled view is passed in; otherwise it takes the holder from
	 * the view's tag. Everything after that is rewritten on every call, because a recycled view
	 * may have shown another row.
	 */
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View childView, final ViewGroup parent) {
		UpgradeViewHolder holder;
		if (childView == null) {
			childView = LayoutInflater.from(page.context).inflate(R.layout.main_my_games_upgrade_listview_item, null);
			holder = new UpgradeViewHolder(page);
			holder.icon = (ImageView) childView.findViewById(R.id.ivAppIcon);
			holder.nameView = (TextView) childView.findViewById(R.id.tvAppName);
			holder.currentVersionView = (TextView) childView.findViewById(R.id.tvCurVersion);
			holder.newVersionView = (TextView) childView.findViewById(R.id.tvNewVersion);
			holder.intervalView = (TextView) childView.findViewById(R.id.tvInterval);
			holder.fileLengthView = (TextView) childView.findViewById(R.id.tvFileLength);
			holder.titleNewView = (TextView) childView.findViewById(R.id.tvTitleNew);
			holder.titleNowView = (TextView) childView.findViewById(R.id.tvTitleNow);
			holder.upgradeDescLayout = childView.findViewById(R.id.llUpgradeDesc);
			holder.upgradeDescView = (TextView) childView.findViewById(R.id.tvUpgradeDesc);
			holder.upgradeButton = (Button) childView.findViewById(R.id.btnUpgrade);
			holder.upgradeButton.setOnClickListener(page);
			holder.ignoreButton = (Button) childView.findViewById(R.id.btnIgnoreUpgrade);
			holder.ignoreButton.setOnClickListener(page);
			holder.installButton = (Button) childView.findViewById(R.id.btnInstall);
			holder.installButton.setOnClickListener(page);
			holder.divider = (ImageView) childView.findViewById(R.id.divider);
			holder.listMarkView = (ImageView) childView.findViewById(R.id.listMark);
			holder.progressBar = (ProgressBar) childView.findViewById(R.id.pbDownloadProgress);
			holder.progressText = (TextView) childView.findViewById(R.id.tvDownloadProgress);
			childView.setTag(holder);
		} else {
			holder = (UpgradeViewHolder) childView.getTag();
		}
		// Refreshed on every bind because a reused holder may still point at an earlier position.
		holder.itemView = childView;
		holder.position = childPosition;
		final GameItem item = (GameItem) ((List) page.groups.get(groupPosition)).get(childPosition);
		// A null state counts as collapsed. While the notes show, the divider hides. In other
		// groups the flag is forced false, and 4 (INVISIBLE) keeps the mark's space.
		if (groupPosition == 0) {
			holder.upgradeButton.setText(R.string.upgrade);
			if ((item.state != null) && (item.state.expanded)) {
				holder.upgradeDescLayout.setVisibility(View.VISIBLE);
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.upgradeDescLayout.setVisibility(8);
				holder.divider.setVisibility(View.VISIBLE);
			}
			holder.listMarkView.setVisibility(0);
		} else {
			holder.upgradeButton.setText(page.ignoreCancelText);
			item.state.expanded = false;
			holder.upgradeDescLayout.setVisibility(8);
			holder.divider.setVisibility(View.VISIBLE);
			holder.listMarkView.setVisibility(4);
		}
		final InstalledPackage packageData = item.packageData;
		final DownloadTask downloadInfo = item.downloadInfo;
		if (packageData != null) {
			final PackageInfo packageInfo = packageData.packageInfo;
			final UpgradeInfo upgradeInfo = packageData.upgradeInfo;
			if (groupPosition == 0) {
				holder.icon.setBackgroundDrawable(item.packageData.packageInfo.applicationInfo.loadIcon(page.packageManager));
			} else {
				// The same icon also goes to page.loadIcon as a new drawable built from its
				// constant state, so the two views do not share one drawable instance.
				final Drawable drawable = item.packageData.packageInfo.applicationInfo.loadIcon(page.packageManager);
				holder.icon.setBackgroundDrawable(drawable);
				page.loadIcon(holder.icon, drawable.getConstantState().newDrawable());
			}
			// The label is cached on the item only when rank is not -1, taken from
			// packageData.label. Otherwise the package manager's label is shown on each bind and
			// nothing is cached.
			if (item.label == null) {
				if (item.packageData.rank != -1) {
					item.label = item.packageData.label;
					holder.nameView.setText(item.label);
				} else {
					holder.nameView.setText(page.packageManager.getApplicationLabel(packageInfo.applicationInfo));
				}
			} else {
				holder.nameView.setText(item.label);
			}
			// Hands the row's download task and group to the page, which sets the download-related
			// views.
			page.bindItemState(downloadInfo, holder, groupPosition);
			holder.currentVersionView.setText("V" + packageInfo.versionName);
			// Without upgrade info, a placeholder stands in for the new version and the other
			// fields are blanked, so a recycled row carries no stale text. An empty description
			// also gets a placeholder.
			if (upgradeInfo != null) {
				holder.newVersionView.setText("V" + upgradeInfo.versionName);
				holder.fileLengthView.setText(FileUtil.formatSize(upgradeInfo.fileSize));
				holder.intervalView.setText(page.resources.getText(R.string.upgrade_listview_item_interval));
				final String desc = upgradeInfo.description;
				if (desc.length() == 0) {
					holder.upgradeDescView.setText("暂无更新说明");
				} else {
					holder.upgradeDescView.setText(desc);
				}
			} else {
				holder.newVersionView.setText("暂无更新");
				holder.fileLengthView.setText("");
				holder.upgradeDescView.setText("");
				holder.intervalView.setText("");
			}
		}
		// Each button's tag is the holder, so the page's click handler can reach the row's views
		// and position.
		holder.ignoreButton.setTag(holder);
		holder.upgradeButton.setTag(holder);
		holder.installButton.setTag(holder);
		return childView;
	}

	public int getChildrenCount(final int groupPosition) {
		return ((List) page.groups.get(groupPosition)).size();
	}

	/**
	 * Groups have no object of their own, so the group index itself is returned.
	 */
	public Object getGroup(final int position) {
		return position;
	}

	public int getGroupCount() {
		return page.groups.size();
	}

	public long getGroupId(final int position) {
		return position;
	}

	/**
	 * The ignore-list title shows only for groups after 0 that have children (8 is GONE, 0 is
	 * VISIBLE).
	 */
	public View getGroupView(final int groupPosition, final boolean isExpanded, View itemView, final ViewGroup parent) {
		if (itemView == null) {
			itemView = LayoutInflater.from(page.context).inflate(R.layout.main_my_games_upgrade_listview_title_item, null);
		}
		if (groupPosition == 0) {
			itemView.findViewById(R.id.tvIgnoreUpgradeList).setVisibility(8);
		} else if (getChildrenCount(groupPosition) == 0) {
			itemView.findViewById(R.id.tvIgnoreUpgradeList).setVisibility(8);
		} else {
			itemView.findViewById(R.id.tvIgnoreUpgradeList).setVisibility(0);
		}
		return itemView;
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Every child is selectable, so clicks on any row are delivered.
	 */
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}
}
