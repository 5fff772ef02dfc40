/*
 * Holds one bookmark row's checkbox and title views so that a reused row skips the view lookups.
 */
package cn.brivovia.gamemanager.page;

import android.widget.CheckBox;
import android.widget.TextView;

class BookmarkViewHolder {
    CheckBox checkBox;
    TextView titleView;

    final FavoriteBookmarkPage page;

    BookmarkViewHolder(FavoriteBookmarkPage page) {
        this.page = page;
    }
}
