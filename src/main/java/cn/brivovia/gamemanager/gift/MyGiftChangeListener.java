/*
 * Single callback fired after a received-gift record changes.
 */
package cn.brivovia.gamemanager.gift;

public interface MyGiftChangeListener {
	void onChanged();
}
