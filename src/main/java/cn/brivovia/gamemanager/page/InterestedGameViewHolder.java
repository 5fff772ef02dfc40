/*
 * Holds five package-private view references and no logic; whatever fills a row sets and reads
 * these fields directly.
 */
package cn.brivovia.gamemanager.page;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.brivovia.game1.ui.RecyclingImageView;

/**
 * Caches one list row's child views so recycled rows skip the findViewById calls.
 */
class InterestedGameViewHolder {
	CheckBox checkBox;
	Button deleteButton;
	RecyclingImageView iconView;
	TextView titleView;
	TextView summaryView;
}
