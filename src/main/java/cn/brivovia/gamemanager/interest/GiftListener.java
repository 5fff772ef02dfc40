/*
 * Callback pair that receives a raw list of gifts on insert and on delete.
 */
package cn.brivovia.gamemanager.interest;

import java.util.List;

public interface GiftListener {
	public void  onInsert(List giftList);
	public void  onDelete(List giftList);
}
