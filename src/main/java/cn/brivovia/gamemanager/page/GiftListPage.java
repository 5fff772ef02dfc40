/*
 * Base page for a gift list that can switch into a multi-select edit mode for bulk deletion.
 * Subclasses supply the adapter, the cached list, reloading and per-gift deletion, while this
 * class wires the list, the select-all and delete buttons, and the empty notice. A long press
 * enters edit mode, taps and select-all change the checked set, and the delete button opens a
 * confirm dialog. That dialog's callback deletes the checked gifts and posts edit-done. Bus
 * messages for data change and edit-done reload the list or leave edit mode; the constructor
 * registers for them and onDestroy removes the registrations.
 */
package cn.brivovia.gamemanager.page;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.model.GiftInfo;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.ui.DialogCallback;
import cn.brivovia.gamemanager.ui.MessageBox;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.AnimationUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class GiftListPage extends BasePage implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, MessageListener {

	protected ListView listView;
	private View editPanel;
	private View editView;
	private Button selectAllButton;
	protected Button deleteButton;
	private TextView emptyText = null;
	/**
	 * Created on the first delete prompt and reused after that; its title tag carries the
	 * DialogCallback that the two dialog buttons dispatch to.
	 */
	protected MessageBox dialog;
	/**
	 * Icon size in pixels, read from the game icon dimension resource for subclasses to use.
	 */
	protected int iconSize;
	/**
	 * Package-private so GiftListUpdater can toggle it after a background load.
	 */
	View emptyNotice;

	/**
	 * initViews runs before registration, and it may already start a background load if the
	 * subclass list is still null.
	 */
	public GiftListPage(Context context) {
		super(context, R.layout.more_my_gift_got_page);
		initViews();
		this.eventBus.register(MessageType.MY_GIFT_DATA_CHANGE, this);
		this.eventBus.register(MessageType.MY_GIFT_EDIT_DONE, this);
	}

	/**
	 * Must mirror the two registrations made in the constructor.
	 */
	@Override
	public void onDestroy() {
		this.eventBus.unregister(MessageType.MY_GIFT_DATA_CHANGE, this);
		this.eventBus.unregister(MessageType.MY_GIFT_EDIT_DONE, this);
	}

	/**
	 * This page is the click listener for the back, select-all and delete buttons, and the item
	 * and long-press listener for the list. The method ends by choosing the empty-notice state or
	 * starting a load.
	 */
	private void initViews() {
		findViewById(R.id.btnEditGiftBack).setOnClickListener(this);
		selectAllButton = ((Button) findViewById(R.id.btnSelectAll));
		selectAllButton.setOnClickListener(this);
		emptyNotice = findViewById(R.id.tvEmptyListNotice3);
		listView = ((ListView) findViewById(R.id.lvGifts));
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		editView = findViewById(R.id.giftEditView);
		editPanel = findViewById(R.id.rlGiftsEditPanel);
		deleteButton = ((Button) findViewById(R.id.btnDeleteGifts));
		deleteButton.setOnClickListener(this);
		iconSize = context.getResources().getDimensionPixelSize(
				R.dimen.game_icon_width_height);
		emptyText = (TextView) findViewById(R.id.tvEmptyListNoticeText);
		updateEmptyNotice();
	}

	public void setEmptyText(CharSequence text) {
		emptyText.setText(text);
	}

	/**
	 * Handles three cases on the subclass list: an empty list shows the notice, a null list starts
	 * GiftListLoadTask in the background, and any other list hides the notice.
	 */
	private void updateEmptyNotice() {
		List list = getGiftList();
		if ((list != null) && (list.size() == 0)) {
			emptyNotice.setVisibility(View.VISIBLE);
		} else if (list == null) {
			// 列表尚未加载，转到后台线程加载
			ThreadUtil.runInBackground(new GiftListLoadTask(this));
		} else {
			emptyNotice.setVisibility(View.GONE);
		}
	}

	protected abstract BaseAdapter getAdapter();

	/**
	 * Returns the current cached list, which may be null before loading, as updateEmptyNotice and
	 * getCheckedCount check.
	 */
	protected abstract List getGiftList();

	protected abstract void deleteGift(GiftInfo gift);

	/**
	 * Reloads and returns the list; onMessage reads its size directly, so it must not return null
	 * there.
	 */
	protected abstract List loadGiftList();

	protected abstract void onDataLoaded();

	/**
	 * One handler covers the page buttons and the dialog buttons, because the MessageBox is built
	 * with this page and its button ids are handled here.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnSelectAll:
			// Works as a toggle. When every row is checked it clears them all and disables delete;
			// otherwise it checks all, so 3 of 5 checked becomes 5 of 5.
			if (getCheckedCount() == getGiftList().size()) {
				setAllChecked(false);
				selectAllButton.setText(R.string.selectAll);
				resetDeleteButton();

			} else {
				setAllChecked(true);
				selectAllButton.setText(R.string.un_selectAll);
				enableDeleteButton();

			}
			// Redraws visible rows so their check marks follow the new checked set.
			listView.invalidateViews();
			break;
		// Cancel runs the callback before dismissing; confirm below dismisses first, so the dialog
		// is gone before deletion runs.
		case R.id.messageBoxBtn1:
			((DialogCallback) dialog.getTitleTag()).onCancel();
			dialog.dismissIfShowing();
			break;
		case R.id.messageBoxBtn2:

			dialog.dismissIfShowing();
			((DialogCallback) dialog.getTitleTag()).onConfirm();
			break;
		case R.id.btnDeleteGifts:
			showDeleteConfirm();
			break;
		// This page is registered for the message it posts here, so exitEditMode may also run from
		// onMessage; it only clears and hides, so running it again changes nothing.
		case R.id.btnEditGiftBack:
			eventBus.post(MessageType.MY_GIFT_EDIT_DONE, null, 3);
			exitEditMode();
		}
	}

	/**
	 * A data change reloads through the subclass, refreshes the adapter and shows the empty notice
	 * only for zero gifts. Edit-done leaves edit mode, and other types are ignored.
	 */
	public void onMessage(PooledMessage event) {
		switch (event.type) {
		default:
			return;
		case MY_GIFT_DATA_CHANGE:
			List gifts = loadGiftList();
			getAdapter().notifyDataSetChanged();
			if (gifts.size() == 0) {
				emptyNotice.setVisibility(View.VISIBLE);
				break;
			}
			emptyNotice.setVisibility(View.GONE);
			break;
		case MY_GIFT_EDIT_DONE:
			exitEditMode();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// 2 is ListView.CHOICE_MODE_MULTIPLE. In that mode the ListView toggles the row itself, so
		// a tap only needs the buttons resynced.
		if (listView.getChoiceMode() == 2) {
			updateSelectionState();
		}
	}

	/**
	 * Returns false both for a list not yet loaded (null) and for an empty one.
	 */
	public boolean hasItems() {
		List list = getGiftList();
		if ((list == null) || (list.size() <= 0)) {
			return false;
		}
		return true;
	}

	/**
	 * From CHOICE_MODE_NONE (0) this enters edit mode, which switches to multiple choice, so the
	 * same press then toggles the pressed row. A missing checked array counts as unchecked, so the
	 * row becomes checked. It returns true to consume the press.
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		if (hasItems()) {
			if (listView.getChoiceMode() == 0) {
				enterEditMode();
			}
			if (listView.getChoiceMode() == 2) {
				boolean bool;
				if (listView.getCheckedItemPositions() != null) {
					bool = !listView.getCheckedItemPositions().get(position);
				} else {
					bool = true;
				}
				listView.setItemChecked(position, bool);
				updateSelectionState();
			}

		}
		return true;
	}

	/**
	 * Keeps both buttons in step with the checked count. For example, 2 of 4 checked keeps the
	 * select-all label and enables delete with the count 2, while 4 of 4 switches the label to
	 * un-select.
	 */
	public void updateSelectionState() {
		int count = getCheckedCount();

		if (count == getGiftList().size()) {
			selectAllButton.setText(R.string.un_selectAll);
		} else {
			selectAllButton.setText(R.string.selectAll);
		}
		if (count > 0) {
			enableDeleteButton();
		} else {
			resetDeleteButton();
		}

	}

	/**
	 * Posts the edit message, refreshes the rows, shows the panel and then switches to multiple
	 * choice; with no items the delete button is forced off.
	 */
	public void enterEditMode() {
		eventBus.post(MessageType.MY_GIFT_EDIT, null, 3);
		getAdapter().notifyDataSetChanged();
		showEditPanel();
		updateSelectionState();
		listView.setChoiceMode(2);
		if (hasItems() == false)
			resetDeleteButton();
		
	}

	/**
	 * Rows are unchecked before the mode switch because setItemChecked has no effect in
	 * CHOICE_MODE_NONE.
	 */
	private void exitEditMode() {
		setAllChecked(false);
		listView.setChoiceMode(0);
		getAdapter().notifyDataSetChanged();
		hideEditPanel();
		updateSelectionState();
	}

	/**
	 * The edit view appears at once while the panel slides in with the shared show animation;
	 * hiding below is instant (8 is GONE).
	 */
	private void showEditPanel() {
		editView.setVisibility(View.VISIBLE);
		editPanel.startAnimation(AnimationUtil.panelShowAnimation);
		editPanel.setVisibility(View.VISIBLE);
	}

	private void hideEditPanel() {
		editPanel.setVisibility(8);
		editView.setVisibility(8);
	}

	protected void resetDeleteButton() {
		deleteButton.setText("删除礼包");
		deleteButton.setEnabled(false);
	}

	/**
	 * Fills the count format string with the current checked count, e.g. 2 checked rows put 2 into
	 * the label.
	 */
	protected void enableDeleteButton() {
		String str = String.format(
				context.getString(R.string.my_gift_delete_count),
				getCheckedCount());
		deleteButton.setText(str);
		deleteButton.setEnabled(true);
	}

	/**
	 * Only rows whose state differs are changed, over positions 0 to size-1. Without a checked
	 * array, which happens when the list is not in multiple mode, nothing changes.
	 */
	private void setAllChecked(boolean checked) {
		SparseBooleanArray checkedPositions = listView
				.getCheckedItemPositions();
		if (checkedPositions != null) {
			int i = getGiftList().size();
			if (checkedPositions != null) {
				for (int j = 0; j < i; j++) {
					if (checkedPositions.get(j) != checked) {
						listView.setItemChecked(j, checked);
					}
				}
			}
		}
	}

	/**
	 * Refills every text on each call and tags the dialog with a new DeleteConfirmListener, which
	 * onClick reads back from the title tag.
	 */
	protected void showDeleteConfirm() {
		if (dialog == null) {
			dialog = new MessageBox((Activity) context, this);
		}
		dialog.setTitleText(context.getString(R.string.my_gift_delete_alert_title));
		dialog.setButton1Text(context.getString(R.string.cancel));
		dialog.setButton2Text(context.getString(R.string.confirm));
		dialog.setMessageText(context.getString(R.string.my_gift_delete_alert_msg));
		dialog.setTitleTag(new DeleteConfirmListener(this));
		dialog.showWithOptions(true, false);
	}

	/**
	 * Collects the checked gifts first and deletes them afterwards, so removals cannot shift
	 * positions that are still being read.
	 */
	protected void deleteCheckedGifts() {
		int size = getCheckedCount();
		if (size > 0) {
			SparseBooleanArray checkedPositions = listView
					.getCheckedItemPositions();
			ArrayList selectedGifts = new ArrayList();
			List gifts = getGiftList();

			// Scans in descending order, so with positions 1 and 3 checked, gift 3 is collected
			// and unchecked before gift 1.
			for (int j = gifts.size() - 1; j >= 0; j--) {
				if (checkedPositions.get(j)) {
					selectedGifts.add(gifts.get(j));
					listView.setItemChecked(j, false);
				}
			}
			Iterator iterator = selectedGifts.iterator();
			while (iterator.hasNext()) {
				GiftInfo gift = (GiftInfo) iterator.next();
				deleteGift(gift);
			}
			if (selectedGifts.size() > 0) {
				app.showShortToast("删除成功");
				resetDeleteButton();
				// When the last gift is gone, the select-all label resets, the panel plays the
				// hide animation and the empty notice shows (0 is VISIBLE).
				if (getGiftList().size() == 0) {
					selectAllButton.setText(R.string.selectAll);
					editPanel.startAnimation(AnimationUtil.panelHideAnimation);
					emptyNotice.setVisibility(0);
				}
				getAdapter().notifyDataSetChanged();
				exitEditMode();
				// Records a stat whose text embeds the number of deleted gifts.
				statsManager.addStat("btn_delete`gd_wdlb`" + selectedGifts.size() + "`");
			} else {
				app.showShortToast("删除失败");
			}
		}
	}

	/**
	 * Counts true entries only at positions inside the current list size, and returns 0 when there
	 * is no checked array or no list yet.
	 */
	protected int getCheckedCount() {
		int count = 0;
		SparseBooleanArray checkedPositions = listView
				.getCheckedItemPositions();

		if ((checkedPositions != null) && (getGiftList() != null)) {
			int size = getGiftList().size();
			for (int j = 0; j < size; j++) {
				if (checkedPositions.get(j)) {
					count++;
				}
			}
		}
		return count;
	}

	protected void loadGiftIcon(GiftInfo gift,
			ImageView iconView) {
		// The cache key is gameId concatenated with packageName; a null or recycled bitmap is
		// logged and the view is cleared instead.
		Bitmap icon = AppEnvironmentUtil.getCachedGameIconBitmap(
				context, gift.iconUrl, gift.gameId
						+ gift.packageName);
		if ((icon == null) || (icon.isRecycled())) {
			Logger.error("bitmap is null or recycled!!!");
			icon = null;
		}
		// A null bitmap clears whatever image the view held.
		iconView.setImageBitmap(icon);
	}
}
