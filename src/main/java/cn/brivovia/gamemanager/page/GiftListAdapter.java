/*
 * Feeds MyGiftPage's list of booked gifts. The page hands over the list through setItems. Each row
 * is inflated once and keeps its ViewHolder as its tag. On every bind the row shows a checkbox in
 * multiple-choice mode or a cancel button otherwise, then hides cancel for gifts whose expired
 * field is 0. Cancel clicks go to the page, with the gift stored on the button's tag.
 */
package cn.brivovia.gamemanager.page;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.RecyclingImageView;
import cn.brivovia.gamemanager.model.BookGift;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

import java.util.List;

/**
 * 预订礼包列表 Adapter
 * 
 */
class GiftListAdapter extends BaseAdapter {

	final MyGiftPage page;
	/**
	 * Null until setItems is called, so getCount reports 0 until then.
	 */
	private List items = null;

	GiftListAdapter(MyGiftPage controller) {
		page = controller;
	}

	@Override
	public Object getItem(int position) {
		return getGiftAt(position);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public BookGift getGiftAt(int position) {
		return (BookGift) items.get(position);
	}

	public void setItems(List items) {
		this.items = items;
	}

	@Override
	public long getItemId(int position) {
		// Uses the gift's own id field rather than the position.
		return getGiftAt(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.page.context).inflate(
					R.layout.more_my_book_gift_list_item, null);
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.cancelButton = (Button) convertView.findViewById(R.id.cancelBtn);
			holder.icon = (RecyclingImageView) convertView.findViewById(R.id.ivAppIcon);
			holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.summary = (TextView) convertView.findViewById(R.id.tvBookGiftSummary);
			convertView.setTag(holder);

			// The listener is attached once, at inflation. The tag set below is rebound each time,
			// so the page can tell which gift was cancelled.
			holder.cancelButton.setOnClickListener(page);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.cancelButton.setTag(getGiftAt(position));

		// Multiple-choice mode on the page's ListView swaps the cancel button for a checkbox.
		if (isMultipleChoice()) {
			holder.cancelButton.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
			holder.cancelButton.setVisibility(View.VISIBLE);
		}

		BookGift gift = getGiftAt(position);
		holder.title.setText(gift.title);
		loadIcon(gift, holder.icon);

		// An expired value of 0 hides cancel whatever the choice mode and shows the past-booking
		// text. Any other value keeps the choice-mode visibility.
		int giftStatus = gift.expired;
		if (giftStatus == 0) {
			holder.cancelButton.setVisibility(View.GONE);
			holder.summary.setText("已过预订期，点击查看详情");
		} else {
			holder.summary.setText("即将领号，请留意通知栏消息");
		}
		return convertView;
	}

	private boolean isMultipleChoice() {
		return this.page.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
	}

	private void loadIcon(BookGift gift, ImageView icon) {
		// A null or recycled bitmap is logged and the view is cleared instead.
		Bitmap bitmap = AppEnvironmentUtil.getCachedGameIconBitmap(this.page.context, gift.iconUrl, gift.gameId
				+ gift.packageName);
		if (bitmap == null || bitmap.isRecycled()) {
			Logger.error("bitmap is null or recycled!!!");
			bitmap = null;
		}
		icon.setImageBitmap(bitmap);
	}
}
