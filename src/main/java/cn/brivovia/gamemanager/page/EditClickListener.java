/*
 * Handles the header Edit button: it logs a stat on every click but enters edit mode only when the
 * list has at least one row.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

class EditClickListener implements View.OnClickListener {
	final MyInterestedGamePage page;

	EditClickListener(MyInterestedGamePage page) {
		this.page = page;
	}

	@Override
	public void onClick(View view) {
		page.statsManager.addStat("btn_edit`wdgz``");
		if (page.listView.getCount() > 0) {
			page.setEditMode(true);
		}
	}
}
