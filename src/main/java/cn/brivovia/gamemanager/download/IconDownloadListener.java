/*
 * Receives progress for an icon download that goes to a temporary path. On completion it moves the
 * file to the task's icon path and posts an icon-downloaded event. Progress is ignored, and errors
 * are only printed.
 */
package cn.brivovia.gamemanager.download;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.network.ProgressListener;
import cn.brivovia.gamemanager.util.FileUtil;

/**
 * Icon图标下载回调监听器
 *
 */
class IconDownloadListener implements ProgressListener {

	private DownloadTask task;
	private String iconPath;

	public IconDownloadListener(DownloadTask task, String path) {
		this.task = task;
		this.iconPath = path;
	}

	@Override
	public void onProgress(long completeSize, long totalSize) {
	}

	@Override
	public void onComplete() {
		// The move must happen before the event is posted, so listeners can read the icon at
		// task.iconPath.
		FileUtil.moveFile(iconPath, task.iconPath);
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		app.getEventDispatcher().post(MessageType.DOWNLOAD_EVENT_ICON_DOWNLOADED, task, 1);
	}

	@Override
	public void onError(Exception e) {
		e.printStackTrace();
	}
}
