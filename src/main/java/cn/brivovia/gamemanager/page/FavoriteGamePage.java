/*
 * Shows the saved favorite games and lets the user select and remove them in an edit mode. The
 * list loads off the UI thread through FavoriteLoadTask and FavoriteListUpdateTask, which fill
 * favorites and selectedStates and attach FavoriteGameAdapter; add and remove messages reload
 * favorites from the database. Row taps, long presses, the checkboxes and the select-all button
 * keep selectedStates, selectedCount, the select-all label and the delete button in agreement.
 * Delete opens a confirm dialog whose callback calls deleteSelected, which removes each checked
 * entry from the database, its icon file and both lists.
 */
package cn.brivovia.gamemanager.page;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.model.FavoriteItem;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.ui.DialogCallback;
import cn.brivovia.gamemanager.ui.MessageBox;
import cn.brivovia.gamemanager.util.AnimationUtil;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.List;

/**
 * 收藏夹游戏页
 */
public class FavoriteGamePage extends BasePage implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, MessageListener {

    /**
     * Stays null until FavoriteLoadTask fills it; a null value is what makes updateEmptyView start
     * the load.
     */
    List favorites;
    ListView listView;
    FavoriteGameAdapter adapter;
    View emptyNoticeView;

    private View editPanel;
    /**
     * Shown and hidden together with the edit panel; the adapter requests its layout after each
     * checkbox change.
     */
    View editView;

    /** listview对应item的选择状态 */
    List selectedStates;

    /** 选中数量 */
    int selectedCount;

    /** 编辑模式 */
    boolean editMode;

    private Button deleteButton;
    Button selectAllButton;

    /**
     * Created on the first delete and then reused. Its title tag carries the DialogCallback that
     * onClick dispatches the two button clicks to.
     */
    private MessageBox confirmDialog;

    /**
     * Field initializers run after the BasePage constructor returns, so this relies on app being
     * set there.
     */
    DatabaseManager favoriteStore = app.getDatabaseManager();

    /**
     * Pixel size taken from the game icon dimension; the adapter uses it as the decode target
     * width and height.
     */
    int iconSize;

    public FavoriteGamePage(Context context) {
        super(context, R.layout.more_my_favorite_game_page);
        // The three message types registered here are handled in onMessage.
        eventBus.register(MessageType.FAVORITE_ADD, this);
        eventBus.register(MessageType.FAVORITE_REMOVE, this);
        eventBus.register(MessageType.FAVORITE_GAME_EDIT_DONE, this);

        initViews();
    }

    @Override
    public void onTitleClick() {
        super.onTitleClick();
        listView.scrollTo(0, 0);
    }

    @Override
    public void onEvent(Object data) {
        // Before the background load attaches an adapter there are no rows to refresh.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        findViewById(R.id.btnEditFavoriteBack).setOnClickListener(this);
        selectAllButton = (Button) findViewById(R.id.btnSelectAll);
        selectAllButton.setOnClickListener(this);
        emptyNoticeView = findViewById(R.id.tvEmptyListNotice3);
        listView = (ListView) findViewById(R.id.lvFavoritesGame);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        editView = findViewById(R.id.favoriteEditView);
        editPanel = findViewById(R.id.rlFavoriteGameEditPanel);

        deleteButton = (Button) findViewById(R.id.btnDeleteFavorites);
        deleteButton.setOnClickListener(this);

        iconSize = context.getResources().getDimensionPixelSize(R.dimen.game_icon_width_height);

        // During construction favorites is still null, so this call starts the background load.
        updateEmptyView();
    }

    private void updateEmptyView() {
        // An empty loaded list shows the notice, a null list starts the load (whose UI step sets
        // the notice when done), and a non-empty list hides it.
        if (favorites != null && favorites.size() == 0) {
            emptyNoticeView.setVisibility(View.VISIBLE);
        } else if (favorites == null) {
            ThreadUtil.runInBackground(new FavoriteLoadTask(this));
        } else {
            emptyNoticeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSelectAll: {
                // Equal counts mean every row is already checked, so the button clears the
                // selection instead.
                if (selectedCount == favorites.size()) {// 取消全选
                    selectAll(false);
                    selectAllButton.setText("全选");
                    disableDeleteButton();
                } else {// 全选
                    selectAll(true);
                    selectAllButton.setText("取消全选");
                    enableDeleteButton();
                }
                // Redraws the visible rows so their checkboxes pick up the new selectedStates
                // values through getView.
                listView.invalidateViews();
                statsManager.addStat("btn_selectall`gd_sc_yx``");
                break;
            }

            // Button 1 is labelled as the cancel button in showDeleteConfirm; the callback is read
            // from the dialog's title tag.
            case R.id.messageBoxBtn1: {
                ((DialogCallback) confirmDialog.getTitleTag()).onCancel();
                confirmDialog.dismissIfShowing();
                break;
            }

            // The dialog is dismissed before onConfirm runs, so it is gone while the deletion
            // updates the list.
            case R.id.messageBoxBtn2: {
                confirmDialog.dismissIfShowing();
                ((DialogCallback) confirmDialog.getTitleTag()).onConfirm();
                break;
            }

            case R.id.btnEditFavoriteBack: {
                // Posted so other listeners learn that editing ended; this page also registered
                // for the same message in its constructor.
                eventBus.post(MessageType.FAVORITE_GAME_EDIT_DONE, null, 3);
                exitEditMode();
                hideEditPanel();
                break;
            }

            case R.id.btnDeleteFavorites: {
                showDeleteConfirm();
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Outside edit mode a tap opens the game detail page keyed by the item's url and logs the
        // item's gameId.
        if (!editMode) {// 打开详情页面
            String gameId = ((FavoriteItem) adapter.getItem(position)).url;
            Pair pageId = new Pair(PageId.PAGE_ID_GAME_DETAIL, gameId);
            eventBus.post(MessageType.SWITCH_PAGE, pageId, 3);
            int appId = ((FavoriteItem) adapter.getItem(position)).gameId;
            statsManager.addStat("detail_game`gd_sc`" + appId + "`");
        } else {// 编辑模式
            FavoriteGameViewHolder viewHolder = (FavoriteGameViewHolder) view.getTag();
            CheckBox checkbox = viewHolder.checkBox;

            // The setChecked call fires the adapter's listener, but that listener skips counting
            // for a box that was not pressed, so the count is updated here instead.
            checkbox.setChecked(!checkbox.isChecked());
            updateSelectedCount(checkbox.isChecked());
            selectedStates.set(position, checkbox.isChecked());

            if (adapter.getCount() == 1) {
                selectAllButton.setText("取消全选");
            }

            // For example, with two favorites and both checked, the label becomes the cancel-all
            // text.
            if (selectedCount == favorites.size()) {
                selectAllButton.setText("取消全选");
            } else {
                selectAllButton.setText("全选");
            }

            if (selectedCount > 0) {
                enableDeleteButton();
            } else {
                disableDeleteButton();
            }
        }
    }

    /**
     * Returns false only for a loaded, empty list; a list that is still null counts as editable.
     */
    public boolean canEdit() {
        if (favorites != null && favorites.size() == 0)
            return false;
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // The first long press enters edit mode and then toggles the pressed row just as a tap
        // would. Returning true consumes the gesture.
        if (canEdit()) {
            if (!editMode)
                toggleEditMode();

            FavoriteGameViewHolder viewHolder = (FavoriteGameViewHolder) view.getTag();
            CheckBox checkbox = viewHolder.checkBox;

            checkbox.setChecked(!checkbox.isChecked());

            updateSelectedCount(checkbox.isChecked());

            selectedStates.set(position, checkbox.isChecked());

            if (adapter.getCount() == 1) {
                selectAllButton.setText("取消全选");
            }

            if (selectedCount > 0) {
                enableDeleteButton();
            } else {
                disableDeleteButton();
            }

        }
        return true;
    }

    @Override
    public void onMessage(PooledMessage message) {
        switch (message.type) {
            case FAVORITE_ADD: {
                // Only the list is replaced; selectedStates is not resized here, and the adapter
                // appends entries as new positions are drawn.
                favorites = favoriteStore.getFavorites();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                if (emptyNoticeView.getVisibility() == View.VISIBLE)
                    emptyNoticeView.setVisibility(View.GONE);
                break;
            }
            case FAVORITE_REMOVE: {
                favorites = favoriteStore.getFavorites();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                if (favorites.size() == 0) {
                    emptyNoticeView.setVisibility(View.VISIBLE);
                } else {
                    emptyNoticeView.setVisibility(View.GONE);
                }
                break;
            }
            case FAVORITE_GAME_EDIT_DONE: {
                exitEditMode();
                hideEditPanel();
                break;
            }
        }
    }

    /**
     * Entering edit mode posts FAVORITE_GAME_EDIT, redraws the rows so the checkboxes appear,
     * slides in the panel and logs a stat. Leaving goes through exitEditMode.
     */
    public void toggleEditMode() {
        if (editMode) {
            exitEditMode();
        } else {
            eventBus.post(MessageType.FAVORITE_GAME_EDIT, null, 3);
            editMode = true;
            listView.invalidateViews();
            showEditPanel();
            statsManager.addStat("btn_edit`gd_sc_yx``");
            // Since && binds tighter than ||, the delete button is disabled whenever nothing is
            // selected and also for a loaded, empty list.
            if (favorites != null && favorites.size() == 0 || selectedCount == 0) {
                disableDeleteButton();
            }
        }
    }

    /**
     * Clears the selection before turning off edit mode, so the next time edit mode is entered no
     * rows are checked.
     */
    void exitEditMode() {
        selectAll(false);
        editMode = false;
        listView.invalidateViews();
        hideEditPanel();
    }

    private void showEditPanel() {
        editView.setVisibility(View.VISIBLE);
        editPanel.startAnimation(AnimationUtil.panelShowAnimation);
        editPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Each view is hidden only if currently visible, so repeated calls do no harm.
     */
    private void hideEditPanel() {
        if (editPanel.getVisibility() == View.VISIBLE)
            editPanel.setVisibility(View.GONE);
        if (editView.getVisibility() == View.VISIBLE)
            editView.setVisibility(View.GONE);
    }

    final void disableDeleteButton() {
        deleteButton.setText("取消收藏");
        deleteButton.setEnabled(false);
    }

    final void enableDeleteButton() {
        // The label carries the count; for example, two selected rows give 取消收藏(2).
        deleteButton.setText("取消收藏(" + selectedCount + ")");
        deleteButton.setEnabled(true);
    }

    /**
     * Moves the counter by exactly one per call, with no bounds, so each call must match one row
     * actually changing state.
     */
    void updateSelectedCount(boolean checked) {
        if (checked) {
            selectedCount++;
        } else {
            selectedCount--;
        }
    }

    /**
     * 设置所有数据项的选择状态
     *
     * @param selected true: 全选 false: 取消全选
     */
    @SuppressWarnings("unchecked")
    private void selectAll(boolean selected) {
        // Writes the new value into every existing entry and, when selecting, pads selectedStates
        // with true up to the favorites size. It then sets selectedCount to the full size or to
        // zero. For example, with 5 favorites and 3 drawn entries, select-all sets those 3 to
        // true, adds 2 more, and sets the count to 5.
        int count = favorites.size();
        // Clearing with nothing selected skips the loop, because every entry is already false.
        if (selectedCount > 0 || selected) {
            for (int i = 0; i < selectedStates.size(); i++) {
                selectedStates.set(i, selected);
            }
            if (selected) {// 全部数据项置为选中状态
                if (selectedStates.size() < count) {
                    int size = count - selectedStates.size();
                    // Counts down from size, so the loop appends exactly size entries.
                    for (int i = size; --i >= 0;) {
                        selectedStates.add(selected);
                    }
                }
            }
        }
        if (selected) {// 全选
            selectedCount = count;
        } else {// 取消全选
            selectedCount = 0;
        }
    }

    private void showDeleteConfirm() {
        // The page is passed as the click listener, so the dialog's button clicks arrive in
        // onClick.
        if (confirmDialog == null)
            confirmDialog = new MessageBox((Activity) context, this);
        confirmDialog.setTitleText("取消收藏");
        confirmDialog.setButton1Text("取消");
        confirmDialog.setButton2Text("确定");
        confirmDialog.setMessageText("确定要取消收藏？");
        // A fresh callback is set on each show, so a reused dialog always confirms against this
        // page.
        confirmDialog.setTitleTag(new FavoriteDeleteCallback(this));
        confirmDialog.showWithOptions(true, false);
    }

    /** 删除选中项 */
    final void deleteSelected() {
        // Walks selectedStates and, for each checked index, removes the item from the database,
        // its icon file, favorites and selectedStates. After each removal i and size step back so
        // that the element shifted into slot i is examined next. For example, [true, true, false]
        // removes index 0 twice, and the former third entry remains.
        if (selectedCount > 0) {
            for (int i = 0, size = selectedStates.size(); i < size; i++) {
                if ((Boolean) selectedStates.get(i)) {
                    // getItem reads favorites, so it must run before favorites.remove(i) at the
                    // same index.
                    FavoriteItem favoriteItem = (FavoriteItem) adapter.getItem(i);
                    favoriteStore.removeFavorite(favoriteItem.gameId);
                    FileUtil.deleteFile(favoriteItem.appIconDestPath);
                    favorites.remove(i);
                    selectedStates.remove(i);
                    i--;
                    size--;
                }
            }
            selectedCount = 0;
            disableDeleteButton();
            // When nothing is left, the page leaves edit mode, hides the panel with an animation
            // and shows the empty notice.
            if (favorites.size() == 0) {
                selectAllButton.setText("全选");
                editMode = false;
                editPanel.startAnimation(AnimationUtil.panelHideAnimation);
                emptyNoticeView.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            // With selectedCount already zero, selectAll(false) skips its loop here and only
            // resets the count before the rows are redrawn.
            exitEditMode();
            app.getStatsReporter().addStat("btn_mg_cancel`yx``");
        }
    }
}
