package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.modules.TrafficMonitor;
import cn.brivovia.gamemanager.network.NetworkType;
import stubs.store.StoreServer;

/** Network monitor: the traffic a store game used while it ran, one row per game. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorPageTest {

	private static final String PKG = "cn.example.starminer";

	@Before
	public void start() throws Exception {
		StoreServer.start(18080);
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.versionCode = 3;
		info.versionName = "1.2.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PKG;
		info.applicationInfo.uid = 10123;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		// the first-start recommendations were seen already
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("BrivoViaClient", 0).edit()
				.putBoolean("recommend_is_showed", true).commit();
	}

	@After
	public void stop() {
		StoreServer.stop();
	}

	@Test
	public void gamesRunIsListedWithItsPlayTimeAndTraffic() throws Exception {
		MainActivity main = Screens.mainScreen();
		final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.getSessionManager().getInstalledGame(PKG) != null;
			}
		});
		app.setNetworkType(NetworkType.WIFI);

		// the game comes to the foreground and leaves after 75 s (the host counts no uid traffic)
		TrafficMonitor monitor = new TrafficMonitor();
		monitor.onParamChanged(PKG, null);
		monitor.onReport(PKG, 100000L, 175000L);

		NetworkMonitorPage page = Screens.open(main, PageId.PAGE_ID_NETWORK_MONITOR, Boolean.TRUE, NetworkMonitorPage.class);
		final ListView list = (ListView) page.findViewById2(R.id.lvAppList);
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("1分15秒", ((TextView) row.findViewById(R.id.tvUsageMsg)).getText().toString());
		assertEquals("WiFi：0B | 2G/3G：0B", ((TextView) row.findViewById(R.id.tvNetMsg)).getText().toString());
	}
}
