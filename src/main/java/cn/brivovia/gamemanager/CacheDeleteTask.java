/*
 * Deletes the given file, or a directory with everything under it, through
 * FileUtil.deleteRecursively when run.
 */
package cn.brivovia.gamemanager;

import java.io.File;

import cn.brivovia.gamemanager.util.FileUtil;

class CacheDeleteTask implements Runnable {
	final BrivoViaClientApplication app;
	final File file;

	CacheDeleteTask(BrivoViaClientApplication app, File file) {
		this.app = app;
		this.file = file;
	}

	@Override
	public void run() {
		FileUtil.deleteRecursively(file);
	}
}
