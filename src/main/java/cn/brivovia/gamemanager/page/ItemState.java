/*
 * Per-row state for the upgrade list: a type byte and a flag that controls whether the update
 * notes show.
 */
package cn.brivovia.gamemanager.page;

class ItemState {
	final MyGamesUpgradePage owner;
	
	boolean expanded;//是否展开更新说明
	byte type;
	ItemState(final MyGamesUpgradePage owner, final byte type) {
		this.owner = owner;
		this.expanded = false;
		this.type = type;
	}
}
