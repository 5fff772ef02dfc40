/*
 * List adapter for the recommended-games grid. Each item is a JSONObject holding game data under
 * RecommendPage.jsonObjKey, and a parallel list keeps one checked flag per item, all true at
 * start. getView builds each row and loads its icon from the page's drawable cache, from the local
 * file, or by starting a download whose IconDownloadCallback later posts a BitmapLoadTask. A click
 * toggles the flag, tells the page the checked count and total size, and disables the download
 * button when the count is zero.
 */
package cn.brivovia.gamemanager.page;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.RecyclingImageView;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.ui.RecyclingBitmapDrawable;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.BitmapUtils;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class RecommendGamesAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	final RecommendPage page;

	/**
	 * items and checkedStates must stay the same length and index-aligned, because position i in
	 * one is read with position i in the other; addItem grows both together.
	 */
	private List items = new ArrayList();

	private List checkedStates;
	
	RecommendGamesAdapter(RecommendPage page, List list) {
		this.page = page;
		items = list;
		// Every item passed in starts checked.
		checkedStates = new ArrayList(this.items.size());
		for (int i = 0; i < this.items.size(); i++) {
			checkedStates.add(Boolean.valueOf(true));
		}
	}

	public void addItem(JSONObject obj) {
		items.add(obj);
		checkedStates.add(Boolean.valueOf(true));
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are ignored instead of being passed to the base class.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}

	}

	/**
	 * Returns the live flag list itself, so a caller's changes reach the adapter.
	 */
	final List getCheckedStates() {
		return checkedStates;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		// A new row is inflated on every call and the passed view is not reused, so each row gets
		// a fresh holder and its divider margins start from the layout's values.
		view = LayoutInflater.from(page.context).inflate(R.layout.recommend_games_item, null);
		RecommendGameViewHolder itemViewHolder = new RecommendGameViewHolder(page);
		itemViewHolder.icon = (RecyclingImageView) view.findViewById(R.id.ivGameIcon);
		itemViewHolder.nameText = (TextView) view.findViewById(R.id.tvGameName);
		itemViewHolder.descText = (TextView) view.findViewById(R.id.tvDesc);
		itemViewHolder.bottomLine = view.findViewById(R.id.bottom_line);
		itemViewHolder.checkBox = (CheckBox) view.findViewById(R.id.mCheckbox);
		itemViewHolder.checkBox.setChecked(((Boolean) checkedStates.get(position)).booleanValue());
		view.setTag(itemViewHolder);
		
		// Rows past index 5 hide their divider. For indexes 0 to 5, position % 3 picks the column:
		// position 3 gives 0 and adds lineMargin on the left, position 5 gives 2 and adds it on
		// the right, and the middle column is unchanged.
		if(position > 5) {
			itemViewHolder.bottomLine.setVisibility(View.GONE);
		} else {
			android.widget.LinearLayout.LayoutParams bottomLineParams = (LinearLayout.LayoutParams) itemViewHolder.bottomLine.getLayoutParams();
			if(position % 3 == 0) {
				Logger.verbose("postion2>>>" + position);
				bottomLineParams.setMargins(bottomLineParams.leftMargin + page.lineMargin, bottomLineParams.topMargin, 
						bottomLineParams.rightMargin, bottomLineParams.bottomMargin);
				itemViewHolder.bottomLine.setLayoutParams(bottomLineParams);
			} else if(position % 3 == 2){
				Logger.verbose("postion3>>>" + position);
				bottomLineParams.setMargins(bottomLineParams.leftMargin, bottomLineParams.topMargin, 
						bottomLineParams.rightMargin + page.lineMargin, bottomLineParams.bottomMargin);
				itemViewHolder.bottomLine.setLayoutParams(bottomLineParams);
			}
		}
		
		try {
			final JSONObject obj = (JSONObject) getItem(position);
			JSONObject recomObj = null;
			// Items lacking the nested object or its appName hide every view of the row but keep
			// its space.
			if(obj.has(RecommendPage.jsonObjKey))
				recomObj = obj.getJSONObject(RecommendPage.jsonObjKey);
			if (recomObj != null && recomObj.has("appName")) {
				// Failures while filling name, subtitle or icon are only printed, and the row
				// stays visible with whatever was already set.
				try {
					itemViewHolder.nameText.setText(recomObj
							.getString("appName"));
					itemViewHolder.descText.setText(this
							.getSubtitle(recomObj));
					loadIcon(recomObj, itemViewHolder.icon);
				} catch (Exception exception1) {
					exception1.printStackTrace();
				}
				Logger.verbose("postion1>>>" + position);
			} else {
				itemViewHolder.icon.setVisibility(View.INVISIBLE);
				itemViewHolder.nameText.setVisibility(View.INVISIBLE);
				itemViewHolder.descText.setVisibility(View.INVISIBLE);
				itemViewHolder.checkBox.setVisibility(View.INVISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * The key is packageName joined with -1. The cache in page.mC is only consulted once the item
	 * has both imgLocalPath and imgDownloaded. Without both keys a download starts, even if a
	 * cached drawable exists.
	 */
	private void loadIcon(JSONObject curItem, RecyclingImageView imageview) {
		String packageName;
		try {
			packageName = curItem.getString("packageName");
			String keyString = AppEnvironmentUtil.joinIntAndString(-1, packageName);
			RecyclingBitmapDrawable drawable = page.mC
					.get(keyString);
			if (curItem.has("imgLocalPath") && curItem.has("imgDownloaded")) {
				Logger.verbose("recommend>>>>>"
						+ curItem.getString("imgLocalPath"));
				if (drawable == null) {
					// A cache miss decodes the file at iconSize square, rounds its corners with
					// the mygame_draw_round_rect radius and caches the drawable; a null decode
					// only logs.
					Bitmap _bitmap = BitmapUtils.decodeSampledBitmap(
							curItem.getString("imgLocalPath"), page.iconSize, page.iconSize);
					if (_bitmap != null) {
						Bitmap _bitmaps = BitmapUtils
								.createRoundCornerBitmap(
										_bitmap,
										page.resources
												.getDimensionPixelSize(R.dimen.mygame_draw_round_rect),
										page.iconSize, page.iconSize, true);
						drawable = new RecyclingBitmapDrawable(
								page.resources, _bitmaps);
						imageview.setImageDrawable(drawable);
						page.mC.put(keyString, drawable);
					} else {
						Logger.verbose("recommend>>>>>bitmap==null1111");
					}
				} else {
					imageview.setImageDrawable(drawable);
					Logger.verbose("recommend>>>>>localImgPath>>drawable!=null>");
				}

			} else {
				String appIconUrl = curItem.getString("logoImagePath");
				Logger.verbose("recommend>>>>>appIconUrl>" + appIconUrl);
				// The local file name is the URL's last segment with its leading slash:
				// .../icons/abc.png becomes the web images dir plus /abc.png. A URL with no '/'
				// makes substring(-1) throw, which ends in the default icon.
				String localImgPath = AppEnvironmentUtil
						.getWebImagesDir(page.app)
						.getPath()
						+ appIconUrl.substring(appIconUrl.lastIndexOf('/'));
				Logger.verbose("recommend>>>>>localImgPath>" + localImgPath);
				// The path is stored on the item before the download starts, so the completion
				// callback and later calls share it.
				curItem.put("imgLocalPath", localImgPath);
				page.app.getStatusHolder().downloadFile(appIconUrl,
						localImgPath, new IconDownloadCallback(this, localImgPath, imageview, curItem));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing packageName or logoImagePath, falls back to the
			// bundled default icon.
			imageview.setImageResource(R.drawable.default_icon_9u);
		}

	}
	

	/**
	 * Posts a BitmapLoadTask to the UI thread through ThreadUtil; IconDownloadCallback calls this
	 * once the icon file is saved.
	 */
	void loadBitmapAsync(RecyclingImageView icon, String path) {
		try {
			ThreadUtil.runOnUiThread(new BitmapLoadTask(this, path, icon));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView adapterview, View textview, int i,
			long j) {
		// Filler cells (empty objects) only pad the last row and cannot be ticked.
		if (((JSONObject) items.get(i)).length() == 0) {
			return;
		}
		// The holder comes from the tag set in getView; the checkbox is toggled first and its
		// state then copied, so the flag matches what is shown.
		RecommendGameViewHolder temp = (RecommendGameViewHolder) textview
				.getTag();
		temp.checkBox.toggle();
		checkedStates.set(i, Boolean.valueOf(temp.checkBox.isChecked()));
		int c = this.getCheckedCount();
		// getCheckedCount runs again here, and c holds the value used for the button state.
		page.showMark(getCheckedCount(), getCheckedTotalSize());
		if (c == 0) {
			page.downloadButton.setEnabled(false);
		} else {
			page.downloadButton.setEnabled(true);
		}
	}

	public int getCheckedCount() {
		int c = 0;
		for (Object obj : checkedStates) {
			c = ((Boolean) obj).booleanValue() ? c + 1 : c;
		}
		// Counts true flags, then subtracts page.extraRows: with 9 flags, 7 true and extraRows 2,
		// the result is 5.
		return c - page.extraRows;
	}

	/**
	 * Sums the allSizeKey values of the checked items, and page.totalSize is updated as it goes.
	 * The first exception stops the sum, leaving a partial total.
	 */
	final long getCheckedTotalSize() {
		long totalSize = 0L;
		for (int i = 0; i < items.size(); i++) {
			try {
				JSONObject obj = (JSONObject) items.get(i);
				// Items without the nested object or allSizeKey are skipped whatever their flag.
				if (obj == null || !obj.has(RecommendPage.jsonObjKey)
						|| !obj.getJSONObject(RecommendPage.jsonObjKey).has(RecommendPage.allSizeKey)) {
					continue;
				}
				if ((Boolean) checkedStates.get(i)) {
					totalSize += obj.getJSONObject(RecommendPage.jsonObjKey).getLong(RecommendPage.allSizeKey);
					// page.totalSize follows the running sum and ends at the total of the last
					// checked item; with nothing checked it keeps its earlier value.
					page.totalSize = totalSize;
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

		return totalSize;
	}
	
	/**
	 * Builds a label, then ' | ', then FileUtil.formatSize of allSizeKey. The label is fixed text
	 * when gameType is 1, otherwise the category. If gameType or the category is missing the
	 * result is empty; if only the size is missing it is the label and ' | '.
	 */
	private String getSubtitle(JSONObject recomObj){
		String subtitle = "";
		try {
			if(recomObj.getInt("gameType") == 1){
				subtitle = "公测"+" | ";
			}else{
				subtitle = recomObj.getString("category")+" | ";
			}
			subtitle = subtitle + FileUtil.formatSize(recomObj.getLong(RecommendPage.allSizeKey));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return subtitle;
	}
}
