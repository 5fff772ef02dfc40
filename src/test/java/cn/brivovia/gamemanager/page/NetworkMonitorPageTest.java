/*
 * Checks that the time a store game spent in the foreground, as reported to TrafficMonitor,
 * appears as one row on the network monitor page. The game is installed and awaited until the game
 * info manager knows it, and the network is set to WiFi. Next, onParamChanged brings the game
 * forward and onReport closes the stretch with its two times. Then the page is opened and its
 * single row read.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.modules.TrafficMonitor;
import cn.brivovia.gamemanager.network.NetworkType;

/** Network monitor: the traffic a store game used while it ran, one row per game. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorPageTest {

	private static final String PKG = "cn.example.starminer";

	@Rule
	public final ExternalResource store = Screens.store();

	@Test
	public void gamesRunIsListedWithItsPlayTimeAndTraffic() throws Exception {
		Screens.install(PKG, 3, "1.2.0", 10123);
		Screens.recommendSeen();
		MainActivity main = Screens.mainScreen();
		final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		// Waits until the installed-game scan has registered PKG before any traffic is reported
		// for it.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.getGameInfoManager().getInstalledGame(PKG) != null;
			}
		});
		app.setNetworkType(NetworkType.WIFI);

		// the game comes to the foreground and leaves after 75 s (the host counts no uid traffic)
		TrafficMonitor monitor = new TrafficMonitor();
		monitor.onParamChanged(PKG, null);
		// The two times differ by 175000 - 100000 = 75000 ms, which the row shows as 1分15秒, one
		// minute fifteen seconds.
		monitor.onReport(PKG, 100000L, 175000L);

		NetworkMonitorPage page = Screens.open(main, PageId.PAGE_ID_NETWORK_MONITOR, Boolean.TRUE, NetworkMonitorPage.class);
		final ListView list = (ListView) page.findViewById(R.id.lvAppList);
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("1分15秒", ((TextView) row.findViewById(R.id.tvUsageMsg)).getText().toString());
		// Both traffic figures read 0B, since no uid traffic is counted for the game.
		assertEquals("WiFi：0B | 2G/3G：0B", ((TextView) row.findViewById(R.id.tvNetMsg)).getText().toString());
	}
}
