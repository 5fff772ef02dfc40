/*
 * Performs the blocking comment post on a worker thread, stores the outcome in the page's
 * commentSuccess, then posts CommentSubmitCallback to the UI thread to read it.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.util.ThreadUtil;

class CommentSubmitTask implements Runnable {
	final CommentPage page;

	CommentSubmitTask(CommentPage page) {
		this.page = page;
	}

	@Override
	public void run() {
		page.commentSuccess = page.submitComment(page.gameId, page.comment,
				page.versionName);
		ThreadUtil.runOnUiThread(new CommentSubmitCallback(this));
	}

}
