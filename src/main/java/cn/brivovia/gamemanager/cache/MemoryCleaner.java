/*
 * Kills background processes and, one second later, reports the memory change through
 * ClearDoneTask. startClearing registers a package-change watcher that is created once and reused.
 */
package cn.brivovia.gamemanager.cache;

import android.content.Context;

import cn.brivovia.gamemanager.service.AppLaunchService;
import cn.brivovia.gamemanager.service.LaunchMonitor;
import cn.brivovia.gamemanager.stats.StatUploader;
import cn.brivovia.gamemanager.util.MemoryManager;
import cn.brivovia.gamemanager.util.ThreadUtil;

public class MemoryCleaner {
	private LaunchMonitor launchListener;
	/**
	 * 监听packageChange
	 */
	public void startClearing(){
		if (launchListener == null) {
			launchListener = new PackageChangeListener(this);
			// The new watcher starts disabled, and each call passes the same instance to
			// addWatcher.
			launchListener.disable();
		}
		AppLaunchService.addWatcher(launchListener);
	}

	final void checkMemory(Context ctx, StatUploader statsReporter) {
		MemoryManager manager = new MemoryManager(ctx);
		// The reading is taken before the kill so that ClearDoneTask, posted with a 1000 ms delay,
		// can subtract the new reading from it.
		long availableMem = manager.getUsedMemory();
		// 杀后台进程
		manager.killBackgroundProcesses();
		ThreadUtil.postDelayed(1000, new ClearDoneTask(this, availableMem,
				manager, statsReporter, ctx));
	}

}
