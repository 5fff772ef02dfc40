/*
 * Handles a click on the memory-clean toast: it starts this app's launch activity when one exists,
 * clears the cache through PathUtil, and records a click stat through the task's uploader.
 */
package cn.brivovia.gamemanager.cache;

import android.content.Intent;
import android.view.View;

import cn.brivovia.gamemanager.util.PathUtil;

/**
  * toast消息设置中心点击
  */
class SettingsClickListener implements View.OnClickListener {
	final ClearDoneTask task;

	SettingsClickListener(ClearDoneTask task) {
		this.task = task;
	}

	public void onClick(View v) {
		Intent launchIntent = task.context.getPackageManager()
				.getLaunchIntentForPackage(task.context.getPackageName());
		// 这里拉起应用
		if (launchIntent != null) {
			task.context.startActivity(launchIntent);
		}
		PathUtil.clearCache();
		task.callback.addStat("btn_setting`qlnctc``");
	}
}
