/*
 * Backs the My Games list with the page's items list, binding each GameListItem to a recycled row
 * that shows either an installed app or a download task. getView picks the mode from the item's
 * package and task, then fills the name, icon and progress ring. It then sets the gift or
 * strategies badge, keyed by the task's game id or else the installed app's rank. Task icons are
 * decoded once, given round corners, darkened while in progress and kept in the page's taskCache.
 * A click opens the page's game list helper and records a stat.
 */
package cn.brivovia.gamemanager.page;

import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.CircularProgressBar;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.ui.RecyclingBitmapDrawable;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.BitmapUtils;
import cn.brivovia.gamemanager.util.NativeUtil;

/**
 * My Games Page适配器
 */ 
class GameListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	/**
	 * The owning page supplies items, context, package manager, status texts, caches and helpers;
	 * the adapter keeps no other state.
	 */
	final MyGamesPage page;
	
	GameListAdapter(MyGamesPage page) {
		this.page = page;
	}
	
	@Override
	public int getCount() {
		return page.items.size();
	}

	@Override
	public Object getItem(int position) {
		return page.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever items are reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GameViewHolder holder;
		
		// Views are looked up and stored in a holder only for newly inflated rows; recycled rows
		// reuse the holder kept in their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(page.context).inflate(R.layout.main_my_games_all_games_item, null);
		
			holder =  new GameViewHolder(page);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivGameIcon);
			
			holder.progressBar = (CircularProgressBar) convertView.findViewById(R.id.pbDownloadProgress);
			holder.nameView = (TextView) convertView.findViewById(R.id.tvGameName);
			holder.strategiesIcon = (ImageView) convertView.findViewById(R.id.strategiesIcon);
			holder.giftIcon = (ImageView) convertView.findViewById(R.id.giftIcon);
			
			convertView.setTag(holder);
		}
		else
			holder = (GameViewHolder) convertView.getTag();
		
		GameListItem item = (GameListItem) getItem(position);
		
		InstalledPackage installed = item.installedApp;
		
		DownloadTask task = item.downloadTask;
		
		// 已安装且下载任务版本不高于已安装版本时，按已安装应用显示
		if (installed != null
				&& (task == null || ((task.state == 3) && task.versionCode <= installed.packageInfo.versionCode))) {
			// The label is cached on the item only when rank is not -1; otherwise the package
			// manager's label is fetched on every bind.
			if (item.label == null) {
				if (installed.rank != -1) {
					item.label = installed.label;
					
					holder.nameView.setText(item.label);
				} else
					holder.nameView.setText(page.packageManager.getApplicationLabel(installed.packageInfo.applicationInfo));
			} else
				holder.nameView.setText(item.label);
			
			// If the recorded APK path no longer exists, the package info is fetched again so the
			// icon loads from the current install; if the package is not found, the old info is
			// kept.
			if (! NativeUtil.fileExists(installed.packageInfo.applicationInfo.sourceDir)) {
				try {
					installed.packageInfo = page.packageManager.getPackageInfo(installed.packageInfo.packageName, 0);
				}
				catch (PackageManager.NameNotFoundException e) {
					
				}
			}
			
			holder.icon.setBackgroundDrawable(installed.packageInfo.applicationInfo.loadIcon(page.packageManager));
			holder.progressBar.setVisibility(View.GONE);
		}
		else {
			// Reached when there is no installed package, or the task is newer or not in state 3;
			// task must be non-null here.
			BitmapDrawable icon;
			
			// States 3 and 5 show a plain icon with no ring; every other state shows a darkened
			// icon and the progress ring.
			if (task.state == 3 || task.state == 5) {
				holder.progressBar.setVisibility(View.GONE);
				icon = loadItemIcon(task, false);
			}
			else {
				holder.progressBar.setVisibility(View.VISIBLE);
				icon = loadItemIcon(task, true);
				
				// State 6 takes its percentage from item.progress rather than from the byte
				// counts.
				if (task.state == 6)
					holder.progressBar.setProgress(item.progress);
				else {
					// A zero or unknown length shows 0 and keeps the division from running.
					if (task.fileLength > 0) {
						// downloadedBytes and fileLength are done and total; 100L avoids int
						// overflow, e.g. 30 of 120 gives 25.
						int progress = (int) (task.downloadedBytes * 100L / task.fileLength);
						holder.progressBar.setProgress(progress);
					}
					else
						holder.progressBar.setProgress(0);
				}
			}
			
			// When there is no cached or decodable icon, the default drawable is used.
			if (icon != null) 
				holder.icon.setBackgroundDrawable(icon);
			else
				holder.icon.setBackgroundResource(R.drawable.default_icon_9u);

			// For tasks the name slot shows status text instead of the game name; state 3 and any
			// unlisted value show the not-installed text.
			switch (task.state) {
			case 0:
				holder.nameView.setText(page.waitingText);
				break;
				
			case 1:
				holder.nameView.setText(page.downloadingText);
				break;
				
			case 2:
				holder.nameView.setText(page.stoppedText);
				break;
				
			case 4:
				holder.nameView.setText(page.downloadErrorText);
				break;
				
			case 5:
				holder.nameView.setText(page.installingText);
				break;
				
			case 6:
				holder.nameView.setText(page.extractingText);
				break;
				
			default:
				holder.nameView.setText(page.notInstalledText);
			}
		}

		// The badge lookups use the task's game id when a task exists, else the installed app's
		// rank, passed as a decimal string.
		int id;
		
		if (item.downloadTask != null)
			id = item.downloadTask.gameId;
		else
			id = item.installedApp.rank;
		
		// The gift badge takes precedence: the strategies icon is only shown or hidden when no
		// gift badge is shown.
		if (page.hasKaFlag("" + id)) {
			holder.giftIcon.setVisibility(View.VISIBLE);
		} else {
			holder.giftIcon.setVisibility(View.GONE);
			if (page.hasNewModifyTime("" + id)) {
				holder.strategiesIcon.setVisibility(View.VISIBLE);
			} else {
				holder.strategiesIcon.setVisibility(View.GONE);
			}
		}
		
		return convertView;	
	}
	
	/**
	 * Returns the drawable cached under game id and package name, or decodes iconPath at iconSize,
	 * rounds its corners (at brightness -140 when darken is set) and caches it. Returns null when
	 * nothing is cached and the file is missing or fails to decode.
	 */
	private BitmapDrawable loadItemIcon(DownloadTask task, boolean darken) {
		String key = AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName);
		RecyclingBitmapDrawable drawable = page.taskCache.get(key);
		
		if (drawable == null && task.iconPath != null && NativeUtil.fileExists(task.iconPath)) {
			Bitmap icon = BitmapUtils.decodeSampledBitmap(task.iconPath, page.iconSize, page.iconSize);
			
			if (icon != null) {
				int round = page.resources.getDimensionPixelSize(R.dimen.mygame_draw_round_rect);
				
				if (darken)
					icon = BitmapUtils.createRoundCornerWithBrightness(icon, round, -140, page.iconSize, page.iconSize, true);
				else
					icon = BitmapUtils.createRoundCornerBitmap(icon, round, page.iconSize, page.iconSize, true);
				
				drawable = new RecyclingBitmapDrawable(page.resources, icon);
				page.taskCache.put(key, drawable);
			}
		}
		
		return drawable;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored rather than passed to the base class.
		if (observer != null)
			super.unregisterDataSetObserver(observer);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		int itemId;
		GameListItem item = (GameListItem) getItem(position);

		// Uses the same id choice as the badges in getView: the game id if there is a task, else
		// the rank.
		if (item.downloadTask != null)
			itemId = item.downloadTask.gameId;
		else
			itemId = item.installedApp.rank;
		
		page.gameListHelper.show(view, (GameListItem) this.getItem(position), page.hasNewModifyTime(itemId+""), page.gamesInfoJson);
		
		// The stat is a backtick-separated string with the item id as its third field.
		page.statsManager.addStat("btn_clickgameicon`wdyx_qbyx_pp`" + itemId + "`");
	}
}
