/*
 * Page listing the user's reserved gifts, with a multi-choice edit mode for cancelling
 * reservations. Loading, refreshing and deleting each run a task off the UI thread that reads
 * GiftDataManager and then posts a follow-up task back to the UI thread; those tasks read and
 * write this page's package-visible fields directly. The selection object's multi-choice flag is
 * the edit-mode state: toggleEditMode flips it and broadcasts the change, and updateEditState
 * redraws the panel from it. The database change listeners are removed while a delete runs and
 * restored by DeleteFinishTask.
 */
package cn.brivovia.gamemanager.page;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.model.BookGift;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.page.auxiliary.ItemSelection;
import cn.brivovia.gamemanager.page.auxiliary.ListViewSelection;
import cn.brivovia.gamemanager.ui.DialogCallback;
import cn.brivovia.gamemanager.ui.MessageBox;
import cn.brivovia.gamemanager.ui.SpinningDialog;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.AnimationUtil;
import cn.brivovia.gamemanager.util.PathUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 预约页面
 */
public class MyGiftPage extends BasePage implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MessageListener {

    ListView listView;
    View emptyNotice;
    /**
     * Adapter stays null until AdapterUpdateTask installs it after the first load.
     */
    GiftListAdapter adapter;
    /**
     * Wraps the list view's checked state; its multi-choice mode is also the page's edit-mode
     * flag.
     */
    ItemSelection giftSelector = null;

    private View editView;
    private View editPanel;
    private Button selectAllButton;
    private Button deleteButton;
    /**
     * One dialog is reused for batch and single cancel; the callback to run is stored in its title
     * tag and read back in onClick.
     */
    private MessageBox confirmDialog;
    private SpinningDialog progressDialog;

    public MyGiftPage(Context context) {
        super(context, R.layout.more_my_book_gift_page);

        // Registered for the page's whole life, unlike the database events, which deleteGifts
        // removes for the duration of a delete.
        eventBus.register(MessageType.MY_GIFT_EDIT_DONE, this); // 响应"礼物页的取消按钮被触发"

        registerEvents(); // 注册预约记录被删除事件
        initViews();
    }

    @Override
    public void onEvent(Object data) {
        // Skipped when the first load has not yet created the adapter.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTitleClick() {
        super.onTitleClick();

        listView.scrollTo(0, 0);
    }

    private void initViews() {
        findViewById(R.id.btnEditBookGiftBack).setOnClickListener(this);

        selectAllButton = (Button) findViewById(R.id.btnSelectAll);
        selectAllButton.setOnClickListener(this);

        emptyNotice = findViewById(R.id.tvEmptyListNotice3);

        listView = (ListView) findViewById(R.id.lvBookGift);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        giftSelector = new ListViewSelection(listView);
        // The page starts out of edit mode; loadGifts runs last, after every view it touches has
        // been looked up.
        giftSelector.setMultiChoiceMode(false);

        editView = findViewById(R.id.bookGiftEditView);
        editPanel = findViewById(R.id.rlGiftsEditPanel);

        deleteButton = (Button) findViewById(R.id.btnDeleteGifts);
        deleteButton.setOnClickListener(this);

        loadGifts();
    }

    /**
     * 从数据库读取数据，更新UI
     */
    private void loadGifts() {
        emptyNotice.setVisibility(View.GONE); // 先隐藏空列表提示，加载完成后再决定是否展示
        ThreadUtil.runInBackground(new GiftLoadTask(this));
    }

    private void showProgress(String message) {
        // The spinner is created once and reused; context must be an Activity here, or the cast
        // throws ClassCastException.
        if(progressDialog == null) {
            progressDialog = new SpinningDialog((Activity)context);
        }

        // Non-cancelable, so the spinner stays up until DeleteFinishTask dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessageText(message);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismissIfShowing();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEditBookGiftBack: {
                setEditMode(false);
                break;
            }
            case R.id.btnDeleteGifts: {
                // 如果【取消预约】按钮，弹出确认框
                showCancelDialog();
                break;
            }
            case R.id.btnSelectAll: {
                if(giftSelector.isAllChecked()) { // 如果当前是“全选”，则点击选择“全不选”
                    giftSelector.checkAll(false);
                } else {
                    giftSelector.checkAll(true);
                }

                adapter.notifyDataSetChanged();
                updateEditState();
                break;
            }
            // Both dialog buttons report here because the page is passed to the MessageBox as its
            // click listener.
            case R.id.messageBoxBtn1: {
                DialogCallback callback = (DialogCallback) confirmDialog.getTitleTag();
                callback.onCancel();

                confirmDialog.dismissIfShowing();
                break;
            }
            case R.id.messageBoxBtn2: {
                // The confirm dialog is dismissed before the callback runs, so it is gone before
                // deleteGifts shows the spinner.
                confirmDialog.dismissIfShowing();

                DialogCallback callback = (DialogCallback) confirmDialog.getTitleTag();
                callback.onConfirm();

                break;
            }
            case R.id.cancelBtn: {
                // Each row's cancel button is expected to carry its gift as the view tag; a null
                // tag is ignored.
                BookGift gift = (BookGift) v.getTag();
                if(gift != null) {
                    confirmCancel(gift);
                }

                break;
            }
            default:
                break;
        }
    }

    private void showCancelDialog() {
        if (confirmDialog == null) {
            // Unlike confirmCancel this passes the raw context; whichever method creates the
            // dialog first decides which is used.
            confirmDialog = new MessageBox(context, this);
        }

        confirmDialog.setTitleText("取消预订");
        confirmDialog.setButton1Text("关闭");
        confirmDialog.setButton2Text("确定");
        confirmDialog.setMessageText("取消预订将失去优先领号特权哦，确定取消吗？");
        confirmDialog.setTitleTag(new DeleteCancelListener(this));

        confirmDialog.showWithOptions(true, false);
    }

    void deleteGifts(List gifts) {
        // Dropping the database listeners first keeps BOOK_GIFT_DATA events raised during the
        // delete from starting RefreshGiftsTask; DeleteFinishTask re-registers them.
        unregisterEvents(); // 解除事件绑定

        showProgress("删除中...");
        ThreadUtil.runInBackground(new DeleteGiftsTask(this, gifts));
    }

    /**
     * 弹出确认框，点击【确定】后取消该礼包的预订
     * @param gift 要取消预订的礼包
     */
    private void confirmCancel(BookGift gift) {
        if (confirmDialog == null) {
            confirmDialog = new MessageBox((Activity) context, this);
        }

        confirmDialog.setTitleText("温馨提示");
        confirmDialog.setButton1Text("关闭");
        confirmDialog.setButton2Text("确定");
        confirmDialog.setMessageText("取消预订将失去优先领号特权哦，确定取消吗？");
        confirmDialog.setTitleTag(new SingleCancelListener(this, gift));

        confirmDialog.showWithOptions(true, false);
    }

    public boolean hasItems() {
        // Counts rows in the attached adapter, so it is false until the first load completes.
        return listView.getCount() > 0;

    }

    /**
     * 是否启动页面编辑
     * @param bool true => 启动
     */
    public void setEditMode(boolean bool) {
        // Toggles only when the requested mode differs, so repeated calls post no duplicate edit
        // events.
        if(bool != giftSelector.isMultiChoiceMode()) {
            toggleEditMode();
        }
    }

    /**
     * 切换编辑/未编辑状态
     */
    public void toggleEditMode() {
        // Leaving edit mode clears all checks before multi-choice is turned off, so no stale
        // selection remains.
        final boolean isEditMode = giftSelector.isMultiChoiceMode(); // 当前是否是编辑模式

        if(isEditMode) {

            giftSelector.checkAll(false);
        }

        giftSelector.setMultiChoiceMode(isEditMode ? false : true);

        /* 通知编辑状态的变化 */
        if(!isEditMode) {
            // Entering posts MY_GIFT_EDIT and leaving posts MY_GIFT_EDIT_DONE; if the bus delivers
            // that back to this page, setEditMode(false) finds the mode already off and does
            // nothing.
            eventBus.post(MessageType.MY_GIFT_EDIT, null, 3);

        } else {
            eventBus.post(MessageType.MY_GIFT_EDIT_DONE, null, 3);
        }

        updateEditState();
    }

    /** 切换编辑状态 */
    public void switchEditMode() {
        toggleEditMode();
    }

    public void updateEditState() {
        // In edit mode the select-all label and the delete button follow the checked items, e.g. 3
        // checked gives "取消预订(3)" enabled and 0 gives "取消预订" disabled.
        if (giftSelector.isMultiChoiceMode()) {
            showEditPanel();

            if (giftSelector.isAllChecked()) {
                selectAllButton.setText("取消全选");
            } else {
                selectAllButton.setText("全选");
            }

            final int checkedItemsCount = giftSelector.getCheckedCount();
            if (checkedItemsCount > 0) {
                final String text = "取消预订" + "(" + checkedItemsCount + ")";
                deleteButton.setText(text);
                deleteButton.setEnabled(true);
            } else {
                deleteButton.setText("取消预订");
                deleteButton.setEnabled(false);
            }

        } else {
            hideEditPanel();
        }
    }

    private void showEditPanel() {
        // The show animation plays only when the panel goes from hidden to visible, so repeated
        // refreshes in edit mode do not replay it.
        final boolean show = (editView.getVisibility() != View.VISIBLE);

        editView.setVisibility(View.VISIBLE);
        if (show) {
            editPanel.startAnimation(AnimationUtil.panelShowAnimation);
        }
        editPanel.setVisibility(View.VISIBLE);
    }

    private void hideEditPanel() {
        editPanel.setVisibility(View.GONE);
        editView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a tap only refreshes the panel and button labels; it does not open the
        // detail page.
        if(giftSelector.isMultiChoiceMode()) {
            updateEditState();

        } else {
            // 计算要打开详情页的URL

            BookGift gift = adapter.getGiftAt(position);
            // Builds the detail URL from giftId as sceneId, the local record id as storeId, and
            // gameId, e.g. base + "/giftDetail.html?sceneId=12&storeId=3&gameId=45".
            String baseUrl = PathUtil.getBaseUrl(context);

            StringBuilder url = new StringBuilder();
            url.append(baseUrl);
            url.append("/giftDetail.html?sceneId=");
            url.append(gift.giftId);
            url.append("&storeId=");
            url.append(gift.id);
            url.append("&gameId=");
            url.append(gift.gameId);

            // The page switch is requested through the bus, with the target page id and URL packed
            // in a Pair.
            eventBus.post(MessageType.SWITCH_PAGE, new Pair(PageId.PAGE_ID_SPECIAL_DOWNLOAD, url.toString()), 3);

            statsManager.addStat("detail_gift`gd_wdlb`" + gift.giftId + "`" + gift.gameId);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so no ordinary item click follows it.
        boolean eventHandled = true; // 事件被处理

        if(!giftSelector.isMultiChoiceMode()) {
            // The first long press enters edit mode and checks the pressed row; later long presses
            // toggle that row's check.
            setEditMode(true);

            // 选中当前长按的行
            listView.setItemChecked(position, true);
            updateEditState();
        } else {
            listView.setItemChecked(position, !listView.isItemChecked(position));
            updateEditState();
        }

        return eventHandled;
    }

    @Override
    public void onMessage(PooledMessage message) {
        switch (message.type) {
            case BOOK_GIFT_DATA_DELETE:
            case BOOK_GIFT_DATA_INSERT:
            // All three database change types share one background reload, which
            // RefreshGiftsUiTask applies on the UI thread.
            case BOOK_GIFT_DATA_UPDATE: { // 数据库更新，刷新礼物列表

                ThreadUtil.runInBackground(new RefreshGiftsTask(this)); // 在子线程执行从数据库读取数据
            }
            break;

            case MY_GIFT_EDIT_DONE: {
                // 取消按钮被触发
                setEditMode(false);
                break;
            }
            default:
                break;
        }
    }

    final void registerEvents() {
        // Called from the constructor and again by DeleteFinishTask after each delete, undoing
        // unregisterEvents.
        eventBus.register(MessageType.BOOK_GIFT_DATA_DELETE, this); // 监听预约数据库删除事件
        eventBus.register(MessageType.BOOK_GIFT_DATA_INSERT, this); // 监听预约数据库插入事件
        eventBus.register(MessageType.BOOK_GIFT_DATA_UPDATE, this); // 监听预约数据库更新事件
    }

    private void unregisterEvents() {
        eventBus.unregister(MessageType.BOOK_GIFT_DATA_DELETE, this); // 解除预约数据库事件绑定
        eventBus.unregister(MessageType.BOOK_GIFT_DATA_INSERT, this);
        eventBus.unregister(MessageType.BOOK_GIFT_DATA_UPDATE, this);
    }

    /**
     * 预处理礼物数据，如提前加载icon，以便在UI可以立即展示完整的数据
     * @param gifts 礼物列表
     */
    void processGifts(List gifts) {
        // Called from GiftLoadTask on its background thread; for a null or empty list it returns
        // without posting an adapter refresh.
        if(gifts == null || gifts.size() == 0) {
            return;
        }

        String iconId; // 图标ID: 游戏ID + 后缀
        String iconUrl;

        BookGift gift;

        for(Iterator it = gifts.iterator(); it.hasNext();) {
            gift = (BookGift) it.next();
            // The cache key is the string concatenation of gameId and packageName.
            iconId = gift.gameId + gift.packageName;
            iconUrl = gift.iconUrl;

            // Fetching each icon here fills the icon cache ahead of display; NotifyAdapterTask
            // then redraws the rows so they can show the cached icons.
            AppEnvironmentUtil.getGameIconBitmap(context, iconUrl, iconId);
        }

        ThreadUtil.runOnUiThread(new NotifyAdapterTask(this));
    }

}
