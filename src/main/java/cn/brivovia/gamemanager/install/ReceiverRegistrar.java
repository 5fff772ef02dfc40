/*
 * Sets up the application's broadcast listeners in one call. It records the current network type
 * on the application, then registers three receivers on the application context: one for
 * connectivity changes, one for package installs and removals, and one for external media events.
 * Each receiver gets this registrar in its constructor, and the fields hold their references. Each
 * call to registerReceivers creates and registers fresh receiver instances.
 */
package cn.brivovia.gamemanager.install;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.network.NetworkUtil;

public class ReceiverRegistrar {
	BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();

	private BroadcastReceiver connectivityReceiver;
	private BroadcastReceiver packageReceiver;
	private BroadcastReceiver mediaReceiver;

	public void registerReceivers() {
		// The type is stored before any change broadcast arrives, so ImageFetchTask has a value to
		// check from the start.
		this.app.setNetworkType(NetworkUtil.getNetworkType(this.app));
		connectivityReceiver = new NetworkStateReceiver(this);  
		this.app.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		//应用安装与卸载广播监听
		packageReceiver = new ComponentHolder(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_REMOVED");
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match none of them.
		filter.addDataScheme("package");
		this.app.registerReceiver(packageReceiver, filter);

		mediaReceiver = new ExternalStorageReceiver(this);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter2.addAction(Intent.ACTION_MEDIA_BUTTON);
		filter2.addAction(Intent.ACTION_MEDIA_CHECKING);
		filter2.addAction(Intent.ACTION_MEDIA_EJECT);
		filter2.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter2.addAction(Intent.ACTION_MEDIA_NOFS);
		filter2.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter2.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter2.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter2.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter2.addAction(Intent.ACTION_MEDIA_SHARED);
		filter2.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		filter2.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file: URI for the volume, so the scheme is needed for them to
		// match.
		filter2.addDataScheme("file");
		this.app.registerReceiver(mediaReceiver, filter2);
	}
}
