/*
 * Toggles between checking every row and none, then redraws the rows and refreshes the select-all
 * and cancel-follow labels to match.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

class SelectAllClickListener implements View.OnClickListener {
	final MyInterestedGamePage page;

	SelectAllClickListener(MyInterestedGamePage page) {
		this.page = page;
	}

	@Override
	public void onClick(View view) {
		if (page.selectionHelper.isAllChecked()) {
			page.selectionHelper.checkAll(false);
		} else {
			page.selectionHelper.checkAll(true);
		}
		page.adapter.notifyDataSetChanged();
		page.refreshEditState();
	}
}
