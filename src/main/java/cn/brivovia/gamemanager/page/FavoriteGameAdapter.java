/*
 * Builds the rows of the favorite games list and ties each row's checkbox to FavoriteGamePage's
 * selection state. getView reuses rows through FavoriteGameViewHolder and adds a false entry to
 * selectedStates when it first draws a new last position. It shows the checkbox only in edit mode
 * and fills the title, category, formatted size and icon. The checkbox tag holds the row position,
 * which onCheckedChanged uses to write selectedStates and refresh the select-all label and the
 * delete button. The scroll callbacks are empty.
 */
package cn.brivovia.gamemanager.page;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.RecyclingImageView;
import cn.brivovia.gamemanager.model.FavoriteItem;
import cn.brivovia.gamemanager.util.BitmapUtils;
import cn.brivovia.gamemanager.util.FileUtil;

class FavoriteGameAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
        CompoundButton.OnCheckedChangeListener {

    final FavoriteGamePage page;

    FavoriteGameAdapter(FavoriteGamePage page) {
        this.page = page;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a touch on the box itself moves the count. Programmatic setChecked calls, from
        // getView and from the page's item click handlers, also land here, but those handlers
        // update the count themselves.
        if (buttonView.isPressed()) {
            page.updateSelectedCount(isChecked);
        }

        // The tag is the Integer position set in getView, so selectedStates must already have an
        // entry at that index.
        page.selectedStates.set((Integer) buttonView.getTag(), isChecked);

        // For example, with four favorites, a selectedCount of 4 gives the cancel-all label and 3
        // gives the select-all label.
        if (page.selectedCount == getCount()) {
            page.selectAllButton.setText("取消全选");
        } else {
            page.selectAllButton.setText("全选");
        }

        // Requests a new layout of the edit view, which holds the select-all button and the delete
        // button whose text may have just changed.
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
        FavoriteGameViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(page.context).inflate(R.layout.more_my_favorite_game_listview_item, null);
            holder = new FavoriteGameViewHolder(page);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbItemId);
            holder.iconView = (RecyclingImageView) convertView.findViewById(R.id.ivAppIcon);
            holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.categoryView = (TextView) convertView.findViewById(R.id.tvFavoriteGameCategory);
            holder.fileLengthView = (TextView) convertView.findViewById(R.id.tvFileLength);
            holder.checkBox.setOnCheckedChangeListener(this);
            convertView.setTag(holder);
        } else {
            holder = (FavoriteGameViewHolder) convertView.getTag();
        }

        // When the position equals the list's length, one false entry is appended, so the
        // get(position) call below stays in range for rows reached in order.
        if (position == page.selectedStates.size()) {
            page.selectedStates.add(false);
        }

        if (page.editMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // The tag must be set before setChecked, because setChecked can fire onCheckedChanged,
        // which reads the tag to pick the slot to update.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked((Boolean) page.selectedStates.get(position));

        FavoriteItem favoriteGame = (FavoriteItem) getItem(position);
        holder.titleView.setText(favoriteGame.title);
        holder.categoryView.setText(favoriteGame.category);
        // The raw fileLength is turned into display text by FileUtil.formatSize.
        holder.fileLengthView.setText(FileUtil.formatSize(favoriteGame.fileLength));

        loadIcon(favoriteGame, holder.iconView);

        return convertView;
    }

    /**
     * Decodes the saved icon file, sampled toward an iconSize square. A null or empty path, a null
     * decode result or any exception falls back to the default icon. Each path sets an image, so a
     * reused row does not keep the previous game's icon.
     */
    private void loadIcon(FavoriteItem game, ImageView view) {
        try {
            Bitmap bitmap = null;
            if (game.appIconDestPath != null && !game.appIconDestPath.equals("")) {
                bitmap = BitmapUtils.decodeSampledBitmap(game.appIconDestPath, page.iconSize, page.iconSize);
            }

            if (bitmap != null)
                view.setImageBitmap(bitmap);
            else
                view.setImageResource(R.drawable.default_icon_9u);
        } catch (Exception e) {
            view.setImageResource(R.drawable.default_icon_9u);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
