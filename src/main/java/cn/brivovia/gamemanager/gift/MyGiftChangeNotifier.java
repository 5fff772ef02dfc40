/*
 * Posts a MY_GIFT_DATA_CHANGE message with no data at priority 3 to the application's event
 * dispatcher.
 */
package cn.brivovia.gamemanager.gift;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessageType;

/**
 * 发送礼包变更通知
 */
public class MyGiftChangeNotifier implements MyGiftChangeListener {

	@Override
	public void onChanged() {
		BrivoViaClientApplication.getInstance().getEventDispatcher()
				.post(MessageType.MY_GIFT_DATA_CHANGE, null,
						3);
	}
}
