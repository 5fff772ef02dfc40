/*
 * Adapts the page's game list to rows showing icon, title and summary, plus either a per-row
 * delete button or a checkbox depending on whether the ListView is in multiple choice mode. The
 * adapter holds the same List object that the page's tasks change under dataLock, so changes
 * appear only after notifyDataSetChanged.
 */
package cn.brivovia.gamemanager.page;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.RecyclingImageView;
import cn.brivovia.gamemanager.page.auxiliary.PageSnapshot;

import java.util.List;

class InterestedGameAdapter extends BaseAdapter {
	final MyInterestedGamePage page;
	/**
	 * Points at the page's gameList itself; it stays null until setData, and until then getCount
	 * reports 0.
	 */
	List data;

	InterestedGameAdapter(MyInterestedGamePage page) {
		data = null;
		this.page = page;
	}

	@Override
	public Object getItem(int position) {
		return getGame(position);
	}

	public void setData(List items) {
		data = items;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	public PageSnapshot getGame(int position) {
		return (PageSnapshot) data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InterestedGameViewHolder holder;
		// A new row stores its child views in a holder kept as the view's tag, so a recycled row
		// skips every findViewById.
		if (convertView == null) {
			convertView = LayoutInflater
					.from(page.context).inflate(
							R.layout.more_my_interested_game_list_item, null);
			holder = new InterestedGameViewHolder();
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkbox);
			holder.deleteButton = (Button) convertView
					.findViewById(R.id.btnItemDelete);
			holder.iconView = (RecyclingImageView) convertView
					.findViewById(R.id.ivAppIcon);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tvTitle);
			holder.summaryView = (TextView) convertView
					.findViewById(R.id.tvBookGiftSummary);
			convertView.setTag(holder);
			// The page is the click listener; its onClick reads the tag set below to learn which
			// snapshot to unfollow.
			holder.deleteButton.setOnClickListener(page);
		} else {
			holder = (InterestedGameViewHolder) convertView.getTag();
		}
		if (isChoiceMode()) {
			holder.deleteButton.setVisibility(8);
			holder.checkBox.setVisibility(0);
		} else {
			holder.checkBox.setVisibility(8);
			holder.deleteButton.setVisibility(0);
		}
		PageSnapshot game = getGame(position);
		holder.iconView.setImageBitmap(game.thumbnail);
		holder.titleView.setText(game.page.title);
		holder.summaryView.setText(game.page.summary);
		// The tag is reset on every bind, so a recycled button refers to the row now shown.
		holder.deleteButton.setTag(getGame(position));
		return convertView;
	}

	// 2 is ListView's multiple choice mode
	private boolean isChoiceMode() {
		return page.listView.getChoiceMode() == 2;
	}
}
