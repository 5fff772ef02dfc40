/*
 * Lists saved bookmarks and offers an edit mode for selecting and deleting them. While favorites
 * is still null, LoadFavoritesTask loads the list on a background thread. After that, favorites
 * and checkedStates are parallel lists indexed by list position, and selectedCount tracks how many
 * entries are checked. Add, remove and edit-done messages from the event bus reload the list or
 * leave edit mode. A long press enters edit mode and toggles the item. A plain tap toggles while
 * editing and otherwise opens the bookmark's URL. Deletion goes through a confirmation MessageBox
 * that carries its callback as the title tag.
 */
package cn.brivovia.gamemanager.page;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.model.Bookmark;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.ui.DialogCallback;
import cn.brivovia.gamemanager.ui.MessageBox;
import cn.brivovia.gamemanager.util.AnimationUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.List;

public class FavoriteBookmarkPage extends BasePage implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MessageListener {
    /**
     * These package-private fields are read and written by other classes in the package;
     * LoadFavoritesTask assigns favorites and checkedStates directly from a background thread.
     */
    BookmarkListAdapter adapter;
    int selectedCount;
    boolean editing;
    Button selectAllButton;
    ListView listView;
    View emptyView;
    View editView;
    /**
     * Null until the first load. updateEmptyView and canEdit both treat null as not yet loaded.
     */
    List favorites;
    /**
     * Holds one checked flag per list position. selectAll pads it when it is shorter than
     * favorites.
     */
    List<Boolean> checkedStates;
    DatabaseManager bookmarkRepository;
    private MessageBox confirmDialog;
    private Button deleteButton;
    private View editPanel;
    private Resources resources;

    public FavoriteBookmarkPage(Context context) {
        super(context, R.layout.more_my_favorite_bookmark_page);

        // Subscribes to add, remove and edit-done messages, which arrive in onMessage.
        eventBus.register(MessageType.FAVORITE_BOOKMARK_ADD, this);
        eventBus.register(MessageType.FAVORITE_BOOKMARK_REMOVE, this);
        eventBus.register(MessageType.FAVORITE_BOOKMARK_EDIT_DONE, this);
        bookmarkRepository = app.getDatabaseManager();
        resources = context.getResources();
        initViews();
    }

    @Override
    public void onTitleClick() {
        super.onTitleClick();
        listView.scrollTo(0, 0);
    }

    private void initViews() {
        findViewById(R.id.btnEditFavoriteBack).setOnClickListener(this);
        selectAllButton = (Button) findViewById(R.id.btnSelectAll);
        selectAllButton.setOnClickListener(this);
        editView = findViewById(R.id.favoriteEditView);
        editPanel = findViewById(R.id.rlFavoriteBookmarkEditPanel);
        deleteButton = (Button) findViewById(R.id.btnDeleteBookmarks);
        deleteButton.setOnClickListener(this);
        emptyView = findViewById(R.id.tvEmptyListNotice3);
        listView = (ListView) findViewById(R.id.lvFavoriteBookmarks);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // On the first call favorites is null, so this starts the background load instead of
        // touching the empty notice.
        updateEmptyView();
    }

    @Override
    public void onEvent(Object data) {
        // Only refreshes an adapter that is already bound. The list contents are not reloaded
        // here.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void updateEmptyView() {
        // Handles three states: loaded and empty shows the notice, not loaded starts a load, and
        // loaded with items hides the notice.
        if (favorites != null && favorites.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else if (favorites == null) {
            ThreadUtil.runInBackground(new LoadFavoritesTask(this));
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEditFavoriteBack: {
                // Leaving edit mode through the back button also tells other listeners by posting
                // FAVORITE_BOOKMARK_EDIT_DONE.
                eventBus.post(MessageType.FAVORITE_BOOKMARK_EDIT_DONE, null, 3);
                exitEditMode();
                hideEditViews();
            }
            break;
            case R.id.btnSelectAll: {
                // Works as a toggle: if every item is already selected, all are cleared, otherwise
                // all are selected. For example, 3 of 3 selected clears them. favorites must be
                // loaded here, since its size is read.
                if (selectedCount == favorites.size()) {
                    selectAll(false);
                    selectAllButton.setText("全选");
                    disableDeleteButton();
                } else {
                    selectAll(true);
                    selectAllButton.setText("取消全选");
                    enableDeleteButton();
                }
                listView.invalidateViews();
                statsManager.addStat("btn_selectall`gd_sc_shq``");
            }
            break;
            case R.id.btnDeleteBookmarks: {
                showDeleteConfirm();
            }
            break;
            case R.id.messageBoxBtn1: {
                // messageBoxBtn1 cancels and messageBoxBtn2 confirms, and both read the
                // DialogCallback that showDeleteConfirm stored as the title tag. The confirm
                // branch dismisses the dialog before it runs the callback.
                DialogCallback callback = (DialogCallback) confirmDialog.getTitleTag();
                callback.onCancel();
                confirmDialog.dismissIfShowing();
            }
            break;
            case R.id.messageBoxBtn2: {
                confirmDialog.dismissIfShowing();
                DialogCallback callback = (DialogCallback) confirmDialog.getTitleTag();
                callback.onConfirm();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int i, long l) {
        if (editing) {
            // The row's view holder carries the checkbox. Its new state is copied into
            // selectedCount and into checkedStates at the same position.
            CheckBox c = ((BookmarkViewHolder) view.getTag()).checkBox;
            c.setChecked(!c.isChecked());
            updateSelectedCount(c.isChecked());
            checkedStates.set(i, c.isChecked());
            if (adapter.getCount() == 1)
                selectAllButton.setText("取消全选");
            // The select-all label follows the selection: when everything is selected the button
            // offers 取消全选, otherwise 全选. Delete is enabled only while at least one item is
            // selected.
            if (selectedCount == favorites.size()) {
                selectAllButton.setText("取消全选");
            } else {
                selectAllButton.setText("全选");
            }
            if (selectedCount > 0)
                enableDeleteButton();
            else
                disableDeleteButton();
        } else {
            // Outside edit mode a tap opens the bookmark's URL by posting SWITCH_PAGE with a Pair
            // of the forum page id and the URL.
            String url = ((Bookmark) adapter.getItem(i)).url;
            Pair pageIdAndData = new Pair(PageId.PAGE_ID_FORUM, url);
            eventBus.post(MessageType.SWITCH_PAGE, pageIdAndData, 3);
            int j = ((Bookmark) adapter.getItem(i)).id;
        }
    }

    // 列表尚未加载或不为空时可进入编辑
    public boolean canEdit() {
        return favorites == null || favorites.size() != 0;
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterview, View view, int i, long l) {
        // A long press can enter edit mode and toggles the pressed item. It always returns true,
        // which consumes the long click so no item click follows it.
        if (canEdit()) {
            // enterEditMode itself toggles, so it is called only when not already editing.
            if (!editing)
                enterEditMode();
            CheckBox c = ((BookmarkViewHolder) view.getTag()).checkBox;
            c.setChecked(!c.isChecked());
            updateSelectedCount(c.isChecked());
            checkedStates.set(i, c.isChecked());
            if (adapter.getCount() == 1)
                selectAllButton.setText("取消全选");
            if (selectedCount > 0)
                enableDeleteButton();
            else
                disableDeleteButton();
        }
        return true;
    }

    @Override
    public void onMessage(PooledMessage msg) {
        switch (msg.type) {
            case FAVORITE_BOOKMARK_ADD:
                // Reloads the list; the adapter may not be bound yet.
                favorites = bookmarkRepository.getBookmarks();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                if (emptyView.getVisibility() == View.VISIBLE)
                    emptyView.setVisibility(View.GONE);
                break;

            case FAVORITE_BOOKMARK_REMOVE:
                // After a removal the empty notice follows the size of the reloaded list.
                favorites = bookmarkRepository.getBookmarks();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                if (favorites.size() == 0)
                    emptyView.setVisibility(View.VISIBLE);
                else
                    emptyView.setVisibility(View.GONE);
                break;

            case FAVORITE_BOOKMARK_EDIT_DONE: {
                exitEditMode();
            }
            break;

            default:
                break;
        }
    }

    public void enterEditMode() {
        if (editing)
            exitEditMode();
        else {
            // Posts FAVORITE_BOOKMARK_EDIT to inform other listeners, then redraws the rows with
            // the editing flag set.
            eventBus.post(MessageType.FAVORITE_BOOKMARK_EDIT, null, 3);
            editing = true;
            listView.invalidateViews();
            showEditViews();
            statsManager.addStat("btn_edit`gd_sc_shq``");
            // && binds tighter than ||, so delete is disabled when the list is loaded and empty,
            // or when nothing is selected.
            if (favorites != null && favorites.size() == 0 || selectedCount == 0)
                disableDeleteButton();
        }
    }

    private void exitEditMode() {
        // Selections are cleared before the rows are redrawn, so checkedStates and selectedCount
        // are both reset when edit mode ends.
        selectAll(false);
        editing = false;
        listView.invalidateViews();
        hideEditViews();
    }

    private void showEditViews() {
        editView.setVisibility(View.VISIBLE);
        editPanel.setVisibility(View.VISIBLE);
    }

    private void hideEditViews() {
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
        // The label shows the count: three selected gives 取消收藏(3).
        deleteButton.setText("取消收藏(" + selectedCount + ")");
        deleteButton.setEnabled(true);
    }

    /**
     * favorites must be loaded, since its size is read first. Deselecting with nothing selected
     * skips the loop, because no flag can be true. Selecting pads checkedStates up to the list
     * size: 5 favorites with 2 flags adds 3 true entries. selectedCount then becomes the full size
     * or 0.
     */
    private void selectAll(boolean select) {
        int j = favorites.size();
        if (selectedCount > 0 || select) {
            for (int i = 0; i < checkedStates.size(); i++)
                checkedStates.set(i, Boolean.valueOf(select));

            if (select && checkedStates.size() < j) {
                for (int missing = j - checkedStates.size(); --missing >= 0; )
                    checkedStates.add(Boolean.valueOf(select));

            }
        }
        if (select)
            selectedCount = j;
        else
            selectedCount = 0;
    }

    private void showDeleteConfirm() {
        if (confirmDialog == null) {
            // The dialog is built once and reused. This page is its click listener, so both button
            // taps arrive in onClick.
            confirmDialog = new MessageBox((Activity) context, this);
        }

        confirmDialog.setTitleText("取消收藏");
        confirmDialog.setButton1Text("取消");
        confirmDialog.setButton2Text("确定");
        confirmDialog.setMessageText("确定要取消收藏？");
        // The title tag carries the confirm callback, and onClick reads it back for both buttons.
        confirmDialog.setTitleTag(new BookmarkDeleteConfirmListener(this));
        confirmDialog.showWithOptions(true, false);
    }

    final void deleteSelected() {
        if (selectedCount > 0) {
            // Walks the positions, deleting each checked bookmark from the database and from both
            // parallel lists. The i-- rechecks the position the next item shifted into. For flags
            // [true,false,true], index 0 is removed, then index 0 is seen as false, then the item
            // now at index 1 is removed.
            for (int i = 0; i < checkedStates.size(); i++) {
                if (checkedStates.get(i).booleanValue()) {
                    Bookmark p = (Bookmark) adapter.getItem(i);
                    bookmarkRepository.deleteBookmark(p.id);
                    favorites.remove(i);
                    checkedStates.remove(i);
                    i--;
                }
            }

            selectedCount = 0;
            disableDeleteButton();
            // When the list becomes empty, the edit panel is animated away and the empty notice is
            // shown. exitEditMode still runs afterwards.
            if (favorites.size() == 0) {
                selectAllButton.setText("全选");
                editing = false;
                editPanel.startAnimation(AnimationUtil.panelHideAnimation);
                emptyView.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            exitEditMode();
            app.getStatsReporter().addStat("btn_mg_cancel`shq``");
        }
    }

    /**
     * Called with the checkbox's new state, so each toggle moves the count by exactly one.
     */
    void updateSelectedCount(boolean selected) {
        if (selected)
            selectedCount++;
        else
            selectedCount--;
    }
}
