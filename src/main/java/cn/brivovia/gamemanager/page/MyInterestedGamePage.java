/*
 * Lists the games the user follows. In normal mode a row click opens the game detail page and a
 * row button unfollows that game; edit mode is ListView multiple choice, and checked rows are
 * unfollowed together. Loading and deleting run as background Runnables that change gameList under
 * the static dataLock, then post a UI-thread task to redraw. The page also listens on the event
 * bus for DELETE and INSERT messages, drops DELETE while its own delete runs, and each done task
 * registers it again.
 */
package cn.brivovia.gamemanager.page;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.model.InterestedGame;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.interest.InterestGameNotifier;
import cn.brivovia.gamemanager.page.auxiliary.ItemSelection;
import cn.brivovia.gamemanager.page.auxiliary.ListViewSelection;
import cn.brivovia.gamemanager.page.auxiliary.PageSnapshot;
import cn.brivovia.gamemanager.ui.DialogCallback;
import cn.brivovia.gamemanager.ui.MessageBox;
import cn.brivovia.gamemanager.ui.SpinningDialog;
import cn.brivovia.gamemanager.util.AnimationUtil;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyInterestedGamePage extends BasePage implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MessageListener {
	private Button selectAllButton;
	ListView listView;
	View emptyNoticeView;
	InterestedGameAdapter adapter;
	private View editView;
	private View editPanel;
	private Button cancelFollowButton;
	private MessageBox messageDialog;
	private SpinningDialog loadingDialog;
	private View normalView;
	Button editButton;
	private Resources resources;
	/**
	 * Wraps listView's choice state; edit mode is exactly its multi-choice mode, switched through
	 * setEditMode and toggleEditMode.
	 */
	ItemSelection selectionHelper = null;
	/**
	 * Backing list shared with the adapter; background tasks change it under dataLock.
	 */
	final List gameList;
	/**
	 * One lock for every instance of this page, created in the static block at the end.
	 */
	static final Object dataLock;

	public MyInterestedGamePage(Context context) {
		super(context, R.layout.more_my_instrested_game_page);
		gameList = new ArrayList();
		resources = this.context.getResources();
		// initViews ends by starting the background load, so constructing the page shows the
		// loading dialog.
		initViews();
	}

	@Override
	public void onTitleClick() {
		super.onTitleClick();
		listView.scrollTo(0, 0);
	}

	private void initViews() {
		initHeaderBar();
		findViewById(R.id.btnBack).setOnClickListener(this);
		selectAllButton = (Button) findViewById(R.id.btnSelectAll2);
		selectAllButton.setOnClickListener(new SelectAllClickListener(this));
		emptyNoticeView = findViewById(R.id.tvEmptyListNotice3);
		listView = (ListView) findViewById(R.id.lvInterestGame);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		selectionHelper = new ListViewSelection(listView);
		selectionHelper.setMultiChoiceMode(false);
		editView = findViewById(R.id.interestEditView);
		editPanel = findViewById(R.id.rlInterestGameEditPanel);
		cancelFollowButton = (Button) findViewById(R.id.btnCancelFollow);
		cancelFollowButton.setOnClickListener(this);
		// Loading starts only after every view is found, because the load and bind tasks use
		// listView, emptyNoticeView and editButton.
		loadGames();
	}

	private void initHeaderBar() {
		normalView = findViewById(R.id.myInterestNormalView);
		TextView view = (TextView) findViewById(R.id.tvHeaderBarTitle);
		view.setOnClickListener(this);
		view.setText("我的关注");
		findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
		editButton = (Button) findViewById(R.id.btnSelectAll);
		editButton.setVisibility(View.VISIBLE);
		editButton.setText(resources.getText(R.string.edit));
		editButton.setOnClickListener(new EditClickListener(this));
		editButton.setVisibility(0);
		editButton.setText(resources.getText(R.string.edit));
	}

	@Override
	public void onDataSet(Object object) {
		super.onDataSet(object);
		// DELETE registered here is later dropped and added again around each delete this page
		// starts.
		eventBus.register(MessageType.INTERESTED_GAME_DATA_DELETE, this);
		eventBus.register(MessageType.INTERESTED_GAME_DATA_INSERT, this);
	}

	@Override
	public void onEvent(Object data) {
		// adapter stays null until the first bind task runs, so events that arrive earlier only
		// skip the redraw.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void loadGames() {
		// The empty notice is hidden while loading, so it does not show before the list is known.
		emptyNoticeView.setVisibility(8);
		showLoading("加载中...");
		ThreadUtil.runInBackground(new LoadInterestedGamesTask(this));
	}

	private void showLoading(String text) {
		// One dialog is built and reused by loading and both delete paths; it cannot be cancelled,
		// so it stays up until a done task dismisses it.
		if (loadingDialog == null) {
			loadingDialog = new SpinningDialog((Activity) context);
		}
		loadingDialog.setCancelable(false);
		loadingDialog.setMessageText(text);
		loadingDialog.show();
	}

	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismissIfShowing();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnHeaderBarBack:
			eventBus.post(MessageType.SLIDING_MENU_REBOUND, null, 3);
			break;
		// The callback stored as the dialog's title tag decides what cancel and confirm do.
		case R.id.messageBoxBtn1:
			((DialogCallback) messageDialog.getTitleTag()).onCancel();
			messageDialog.dismissIfShowing();
			break;
		// Confirm closes the dialog first, then runs the callback, which starts either deleteItem
		// or deleteSelected.
		case R.id.messageBoxBtn2:
			messageDialog.dismissIfShowing();
			((DialogCallback) messageDialog.getTitleTag()).onConfirm();
			break;
		case R.id.btnEditFavoriteBack:
			setEditMode(false);
			break;
		case R.id.btnBack:
			setEditMode(false);
			break;
		case R.id.btnCancelFollow:
			showCancelFollowDialog(null);
			break;
		// Per-row delete button; its tag is the snapshot the adapter set in getView.
		case R.id.btnItemDelete:
			PageSnapshot game = (PageSnapshot) view.getTag();
			if (game != null) {
				showCancelFollowDialog(game);
			}
			break;
		default:
			break;
		}
	}

	private void showCancelFollowDialog(PageSnapshot item) {
		if (messageDialog == null) {
			messageDialog = new MessageBox(context, this);
		}
		messageDialog.setTitleText("取消关注");
		messageDialog.setButton1Text("关闭");
		messageDialog.setButton2Text("确定");
		messageDialog.setMessageText("取消关注后无法收到游戏动态哦，确定取消吗？");
		// A new callback on each show records this confirmation's target, null for the edit-mode
		// cancel button.
		messageDialog.setTitleTag(new CancelFollowDialogCallback(this, item));
		messageDialog.showWithOptions(true, false);
	}

	/**
	 * Reached from the dialog callback when its target is null; DeleteSelectedDoneTask closes the
	 * loading dialog and registers DELETE again.
	 */
	final void deleteSelected() {
		// Stop listening to delete broadcasts while this page deletes items itself
		eventBus.unregister(MessageType.INTERESTED_GAME_DATA_DELETE, this);
		showLoading("删除中...");
		ThreadUtil.runInBackground(new DeleteSelectedTask(this));
	}

	/**
	 * Single-row counterpart of deleteSelected, reached through the static accessor below;
	 * DeleteItemDoneTask registers DELETE again.
	 */
	private void deleteItem(PageSnapshot item) {
		eventBus.unregister(MessageType.INTERESTED_GAME_DATA_DELETE, this);
		showLoading("删除中...");
		ThreadUtil.runInBackground(new DeleteItemTask(this, item));
	}

	/**
	 * Hides the panel and shows the normal view directly, because setEditMode(false) does nothing,
	 * and so refreshes nothing, when edit mode is already off.
	 */
	final void exitEditMode() {
		setEditMode(false);
		hideEditPanel();
		normalView.setVisibility(View.VISIBLE);
	}

	public void setEditMode(boolean edit) {
		if (edit != selectionHelper.isMultiChoiceMode()) {
			toggleEditMode();
		}
	}

	public void toggleEditMode() {
		boolean edit = selectionHelper.isMultiChoiceMode();
		// Leaving edit mode clears every check first, so edit mode always starts again with
		// nothing selected.
		if (edit) {
			selectionHelper.checkAll(false);
		}
		selectionHelper.setMultiChoiceMode(!edit);
		refreshEditState();
	}

	public void refreshEditState() {
		// Example: with 3 of 5 rows checked, the select-all button gets the not-all text and the
		// cancel button gets its label with (3), enabled; with 0 checked it is disabled.
		if (selectionHelper.isMultiChoiceMode()) {
			showEditPanel();
			if (selectionHelper.isAllChecked()) {
				selectAllButton.setText("取消全选");
			} else {
				selectAllButton.setText("全选");
			}
			int selectedCount = selectionHelper.getCheckedCount();
			if (selectedCount > 0) {
				cancelFollowButton.setText("取消关注(" + selectedCount + ")");
				cancelFollowButton.setEnabled(true);
			} else {
				cancelFollowButton.setText("取消关注");
				cancelFollowButton.setEnabled(false);
			}
			normalView.setVisibility(View.GONE);
			return;
		}
		hideEditPanel();
		normalView.setVisibility(View.VISIBLE);
	}

	private void showEditPanel() {
		boolean needAnim = false;
		// The show animation plays only when the panel was hidden, so refreshing on each check
		// does not replay it.
		if (editView.getVisibility() != View.VISIBLE) {
			needAnim = true;
		}
		editView.setVisibility(View.VISIBLE);
		if (needAnim) {
			editPanel.startAnimation(AnimationUtil.panelShowAnimation);
		}
		editPanel.setVisibility(View.VISIBLE);
	}

	private void hideEditPanel() {
		editPanel.setVisibility(View.GONE);
		editView.setVisibility(View.GONE);
	}

	@Override
	public boolean onBackPressed() {
		boolean consumed = false;
		// In edit mode Back only leaves edit mode and returns true; otherwise it posts the same
		// message as the header back button and returns false.
		if (selectionHelper.isMultiChoiceMode()) {
			setEditMode(false);
			consumed = true;
		} else {
			eventBus.post(MessageType.SLIDING_MENU_REBOUND, null, 3);
		}
		return consumed;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// In multiple choice mode the ListView toggles the row's check itself, so only the panel
		// needs refreshing.
		if (selectionHelper.isMultiChoiceMode()) {
			refreshEditState();
		} else {
			PageSnapshot game = adapter.getGame(position);
			if (game != null) {
				// Example: gameId 42 yields the html dir followed by
				// /cdetaillink/sipgamedetail.html?gid=42, which mapUrl may then rewrite.
				String url = "file://" + app.getHtmlDir()
						+ "/cdetaillink/sipgamedetail.html?gid="
						+ game.page.gameId;
				url = app.getUrlMapping().mapUrl(url);
				app.getEventDispatcher().post(
						MessageType.SWITCH_PAGE,
						new Pair(PageId.PAGE_ID_GAME_DETAIL, url),
						3);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view,
			int position, long id) {
		// A long press in normal mode enters edit mode and checks that row, and in edit mode it
		// toggles the row; returning true consumes the long press so no item click follows.
		if (!selectionHelper.isMultiChoiceMode()) {
			setEditMode(true);
			listView.setItemChecked(position, true);
			refreshEditState();
		} else {
			listView.setItemChecked(position, !listView
					.isItemChecked(position));
			refreshEditState();
		}
		return true;
	}

	@Override
	public void onMessage(PooledMessage message) {
		switch (message.type) {
		case INTERESTED_GAME_DATA_DELETE:
			final List deleteIds = (List) message.data;
			ThreadUtil.runInBackground(new DeleteByIdsTask(this, deleteIds));
			break;
		case INTERESTED_GAME_DATA_INSERT:
			List interestedGames = InterestGameNotifier.getInstance()
					.getInterestedGames();
			// The list is cleared and refilled only when the fetch is non-empty; an empty result
			// keeps the old rows but still rebinds the adapter.
			if (interestedGames.size() > 0) {
				synchronized (dataLock) {
					gameList.clear();
				}
				Iterator iterator = interestedGames.iterator();
				while (iterator.hasNext()) {
					InterestedGame game = (InterestedGame) iterator.next();
					String tag = new StringBuilder().append(game.gameId).append(
							game.packageName).toString();
					Bitmap icon = AppEnvironmentUtil.getGameIconBitmap(context,
							game.iconUrl, tag);
					synchronized (dataLock) {
						gameList.add(new PageSnapshot(game, icon));
					}
				}
			}
			ThreadUtil.runOnUiThread(new RefreshAdapterTask(this));
			break;
		default:
			break;
		}
	}

	/**
	 * Static accessor that lets CancelFollowDialogCallback reach the private instance deleteItem.
	 */
	static void deleteItem(MyInterestedGamePage page, PageSnapshot item) {
		page.deleteItem(item);
	}

	static {
		dataLock = new Object();
	}
}
