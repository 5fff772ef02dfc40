/*
 * UI-thread step after an INSERT message rebuilds gameList: it binds a new adapter over the list,
 * closes any loading dialog and toggles the empty notice, leaving the Edit button as it was.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

class RefreshAdapterTask implements Runnable {
	final MyInterestedGamePage page;

	RefreshAdapterTask(MyInterestedGamePage page) {
		this.page = page;
	}

	@Override
	public void run() {
		page.adapter = new InterestedGameAdapter(page);
		page.adapter.setData(page.gameList);
		page.listView.setAdapter(page.adapter);
		page.dismissLoadingDialog();
		if (page.adapter.isEmpty()) {
			page.emptyNoticeView.setVisibility(View.VISIBLE);
		} else {
			page.emptyNoticeView.setVisibility(View.GONE);
		}
	}
}
