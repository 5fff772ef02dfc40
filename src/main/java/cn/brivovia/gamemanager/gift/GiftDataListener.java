/*
 * Callbacks that receive the ids of booked gifts that were inserted, deleted or updated.
 */
package cn.brivovia.gamemanager.gift;

import java.util.List;

public interface GiftDataListener {
	void onInsert(List giftIds);
	void onDelete(List giftIds);
	void onUpdate(List giftIds);
}
