/*
 * Handles a download into the given file. Progress is ignored. On completion the file is renamed
 * to .latest_template.zip in the application's files directory, and on error the file is deleted.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.network.ProgressListener;

import java.io.File;

class TemplateDownloadListener implements ProgressListener {
	final BrivoViaClientApplication app;
	final File file;

	TemplateDownloadListener(BrivoViaClientApplication app, File file) {
		this.app = app;
		this.file = file;
	}

	@Override
	public void onProgress(long downloaded, long total) {
	}

	@Override
	public void onComplete() {
		file.renameTo(new File(BrivoViaClientApplication.instance.getFilesDir()
				.getAbsolutePath() + "/.latest_template.zip"));
	}

	@Override
	public void onError(Exception e) {
		file.delete();
	}
}
