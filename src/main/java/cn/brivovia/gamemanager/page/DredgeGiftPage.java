package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.model.GiftInfo;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.List;

/**
 * 淘号礼包列表页
 * 
 */
public class DredgeGiftPage extends GotGiftPage {

	public DredgeGiftPage(Context context) {
		super(context);
		setEmptyText(context.getText(R.string.more_my_dredge_gift_tv_empty_notice));
	}

	@Override
	protected List loadGiftList() {
		// The list is taken straight from the gift table (pickup type 1) and also stored in giftList for the
		// parent page.
		giftList = getGiftDao().getGiftsPickupType1();
		return giftList;
	}

	@Override
	protected BaseAdapter getAdapter() {
		// Created lazily once and reused so the list keeps one adapter across calls.
		if (adapter == null) {
			adapter = new DredgeGiftAdapter(this);
		}
		return adapter;
	}

	@Override
	protected void deleteGift(GiftInfo gift) {
		// Only the dredged row goes; a got gift (pickup type 0) with the same gift id stays.
		getGiftDao().deletePickupType1Gift(gift.giftId);
		FileUtil.deleteFile(gift.iconDestPath);
		giftList.remove(gift);
	}

}
