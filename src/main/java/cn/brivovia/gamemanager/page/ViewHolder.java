/*
 * Holds a booked-gift row's child views, which GiftListAdapter stores as the row's tag for reuse.
 */
package cn.brivovia.gamemanager.page;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.brivovia.game1.ui.RecyclingImageView;

/**
 * 预订礼包列表ViewHolder
 * 
 */
class ViewHolder {
	CheckBox checkBox;
	Button cancelButton;
	RecyclingImageView icon;
	TextView title;
	TextView summary;
}
