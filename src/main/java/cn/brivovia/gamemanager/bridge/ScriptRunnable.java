/*
 * Loads a script into a tab as a javascript: URL; executeScript posts it to the UI thread.
 */
package cn.brivovia.gamemanager.bridge;

import cn.brivovia.game1.browser.BrowserTab;

final class ScriptRunnable implements Runnable {
	final BrowserTab tab;
	final String script;

	ScriptRunnable(BrowserTab tab, String script) {
		this.tab = tab;
		this.script = script;
	}

	public void run() {
		tab.safeLoadUrl("javascript:" + script);
	}
}
