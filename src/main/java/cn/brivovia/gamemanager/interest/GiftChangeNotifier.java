/*
 * Forwards gift list changes to the app's event dispatcher: each insert or delete list is posted
 * under the matching interested-game data message type, always with the extra argument 3.
 */
package cn.brivovia.gamemanager.interest;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessageType;

import java.util.List;

public class GiftChangeNotifier implements GiftListener {
	@Override
	public void onDelete(List giftList) {
		BrivoViaClientApplication.getInstance().getEventDispatcher()
				.post(MessageType.INTERESTED_GAME_DATA_DELETE, giftList,
						3);
	}

	@Override
	public void onInsert(List giftList) {
		BrivoViaClientApplication.getInstance().getEventDispatcher()
				.post(MessageType.INTERESTED_GAME_DATA_INSERT, giftList,
						3);
	}
}
