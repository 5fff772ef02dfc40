/*
 * Runs after a memory clean. It compares the reading taken before cleaning with a fresh one,
 * records a stat, and shows a toast with the difference; the toast's click is handled by
 * SettingsClickListener.
 */
package cn.brivovia.gamemanager.cache;

import android.content.Context;

import cn.brivovia.gamemanager.stats.StatUploader;
import cn.brivovia.gamemanager.util.MemoryManager;
import cn.brivovia.gamemanager.util.ToastUtil;

/**
 * 清理完成任务
 */
class ClearDoneTask implements Runnable {
	final long startSize;
	final MemoryManager stats;
	final StatUploader callback;
	final Context context;
	final MemoryCleaner owner;

	ClearDoneTask(MemoryCleaner owner, long availableMem,
			MemoryManager manager, StatUploader statsReporter, Context ctx) {
		this.owner = owner;
		startSize = availableMem;
		stats = manager;
		callback = statsReporter;
		context = ctx;
	}

	public void run() {
		// E.g. 800 before and 650 now gives 150, shown as "150M"; Math.abs keeps the figure
		// positive if the new reading is higher.
		long l = this.startSize - this.stats.getUsedMemory();
		this.callback.addStat("btn_dialogbox`qlnctc``");
		ToastUtil.showMemoryClearToast(Math.abs(l) + "M",
				new SettingsClickListener(this));
	}
}
