/*
 * Caches the views of one favorite game row (checkbox, icon, title, category and size) and is
 * stored as the row's tag so that reused rows skip view lookups.
 */
package cn.brivovia.gamemanager.page;

import android.widget.CheckBox;
import android.widget.TextView;

import cn.brivovia.game1.ui.RecyclingImageView;

/**
 * 列表项UI
 */
class FavoriteGameViewHolder {
    CheckBox checkBox;
    RecyclingImageView iconView;
    TextView titleView;
    TextView categoryView;
    TextView fileLengthView;

    final FavoriteGamePage page;

    FavoriteGameViewHolder(FavoriteGamePage page) {
        this.page = page;
    }
}
