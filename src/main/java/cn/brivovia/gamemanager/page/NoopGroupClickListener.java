/*
 * Group click handler that always returns true, so it consumes each group tap and the list never
 * expands or collapses groups on click.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;
import android.widget.ExpandableListView;

class NoopGroupClickListener implements ExpandableListView.OnGroupClickListener {

	final MyGamesUpgradePage owner;
	
	NoopGroupClickListener(MyGamesUpgradePage owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		return true;
	}
}
