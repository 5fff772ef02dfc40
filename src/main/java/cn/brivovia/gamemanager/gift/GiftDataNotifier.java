/*
 * Forwards booked-gift changes to the application's event dispatcher as BOOK_GIFT_DATA_DELETE,
 * INSERT or UPDATE messages. Each message carries the id list as data and is posted at priority 3,
 * so it is taken after lower-numbered messages.
 */
package cn.brivovia.gamemanager.gift;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessageType;

import java.util.List;

/**
 * 预约礼包数据观察类，负责通知数据的变更
 */
public class GiftDataNotifier implements GiftDataListener {

	@Override
	public void onDelete(List giftIds) {
		BrivoViaClientApplication.getInstance().getEventDispatcher()
				.post(MessageType.BOOK_GIFT_DATA_DELETE, giftIds,
						3);
	}

	@Override
	public void onInsert(List giftIds) {
		BrivoViaClientApplication.getInstance().getEventDispatcher()
				.post(MessageType.BOOK_GIFT_DATA_INSERT, giftIds,
						3);
	}

	@Override
	public void onUpdate(List giftIds) {
		BrivoViaClientApplication.getInstance().getEventDispatcher()
				.post(MessageType.BOOK_GIFT_DATA_UPDATE, giftIds,
						3);
	}

}
