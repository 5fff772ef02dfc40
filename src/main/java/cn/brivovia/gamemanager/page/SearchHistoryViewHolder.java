/*
 * Bundles the widgets of one search-history row with the owning SearchHistoryPage, which the
 * constructor stores in the final page field for use alongside those widgets.
 */
package cn.brivovia.gamemanager.page;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Per-row view cache stored as the row's tag so getView skips repeated findViewById calls.
 */
public class SearchHistoryViewHolder {
    public ImageView icon;
    public TextView keyword;
    public ImageView addIcon;
    public ImageView addBackgroundIcon;
    public Button clearButton;

    final SearchHistoryPage page;

    public SearchHistoryViewHolder(SearchHistoryPage searchHistoryPage) {
        page = searchHistoryPage;
    }
}
