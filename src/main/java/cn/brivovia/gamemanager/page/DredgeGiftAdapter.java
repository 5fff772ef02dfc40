/*
 * Reuses the got-gift rows from GotGiftListAdapter and replaces each row's validity text with a
 * fixed warning that dredged codes may not redeem.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;
import android.view.ViewGroup;

/**
 * 淘号礼包列表Adapter
 * 
 */
class DredgeGiftAdapter extends GotGiftListAdapter {

	final DredgeGiftPage page;

	DredgeGiftAdapter(DredgeGiftPage controller) {
		super(controller);
		page = controller;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast below expects the row from the parent to carry a GiftViewHolder tag.
		convertView = super.getView(position, convertView, parent);
		GiftViewHolder holder = (GiftViewHolder) convertView.getTag();
		holder.validTimeText.setText("淘到的号不保证一定能兑换，请尽快使用。");
		return convertView;

	}
}
