/*
 * Shows the stored URL string as a short toast through the application.
 */
package cn.brivovia.gamemanager;

class UrlLoadTask implements Runnable {
	final BrivoViaClientApplication app;
	final String url;

	UrlLoadTask(BrivoViaClientApplication app, String url) {
		this.app = app;
		this.url = url;
	}

	@Override
	public void run() {
		app.showShortToast(url);
	}
}
