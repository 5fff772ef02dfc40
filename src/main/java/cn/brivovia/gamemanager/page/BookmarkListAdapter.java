/*
 * Supplies the bookmark page's list rows and keeps that page's selection state in step with each
 * row's checkbox. getView inflates or reuses a row and adds a false entry to the page's checked
 * list when it first draws a new last position. It shows the checkbox only while the page is
 * editing and stores the row position in the checkbox tag. onCheckedChanged reads that tag to
 * update the checked list, then refreshes the select-all label, the layout and the delete button
 * from the page's selected count.
 */
package cn.brivovia.gamemanager.page;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.model.Bookmark;

class BookmarkListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    final FavoriteBookmarkPage page;

    BookmarkListAdapter(FavoriteBookmarkPage page) {
        this.page = page;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a touch on the box itself moves the count; setChecked calls made while binding rows
        // also reach this listener but leave the count alone.
        if (buttonView.isPressed()) {
            page.updateSelectedCount(isChecked);
        }

        // The tag is the Integer position set in getView, so the checked list must already hold an
        // entry at that index.
        page.checkedStates.set((Integer) buttonView.getTag(), isChecked);

        // For example, with three bookmarks and all three checked, the label switches to the
        // cancel-all text.
        if (page.selectedCount == getCount()) {
            page.selectAllButton.setText("取消全选");
        } else {
            page.selectAllButton.setText("全选");
        }

        page.editView.requestLayout();

        if (page.selectedCount > 0) {
            page.enableDeleteButton();
        } else {
            page.disableDeleteButton();
        }
    }

    @Override
    public int getCount() {
        return page.favorites.size();
    }

    @Override
    public Object getItem(int position) {
        return page.favorites.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookmarkViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(page.context).inflate(R.layout.more_my_favorite_bookmark_listview_item, null);
            holder = new BookmarkViewHolder(page);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbItemId);
            holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.checkBox.setOnCheckedChangeListener(this);
            convertView.setTag(holder);
        } else {
            holder = (BookmarkViewHolder) convertView.getTag();
        }

        // The checked list grows by one false entry when the position equals its length, which
        // keeps the get(position) call below in range for rows reached in order.
        if (position == page.checkedStates.size()) {
            page.checkedStates.add(false);
        }

        if (page.editing) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // The tag is set before setChecked because setChecked can fire onCheckedChanged, which
        // reads the tag to find the slot to write.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(page.checkedStates.get(position));

        Bookmark bookmark = (Bookmark) getItem(position);
        holder.titleView.setText(bookmark.title);

        return convertView;
    }
}
