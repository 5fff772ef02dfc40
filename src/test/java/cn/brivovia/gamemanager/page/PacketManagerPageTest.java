/*
 * Lays a 2048-byte data packet on external storage under Android/obb/<package> and records it in
 * the database both as a cached packet and as a packet. It then goes offline, so the space
 * manager's packets tab must list the packet from the cache. Deleting the row and confirming must
 * remove the packet folder but keep obb itself. It must also drop the database record and toast
 * the space saved.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.model.DataPacket;
import cn.brivovia.gamemanager.network.NetworkType;

/** Space manager, data packets tab: a packet found on storage (offline, from the packet cache) and deleted. */
@RunWith(RobolectricTestRunner.class)
public class PacketManagerPageTest {

	private static final String PKG = "cn.example.cloudkingdom";

	@Rule
	public final ExternalResource store = Screens.store();

	@Test
	public void packetOnStorageIsListedAndDeleted() throws Exception {
		MainActivity main = Screens.mainScreen();
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb");
		File packetDir = new File(obb, PKG);
		// File.mkdirs returns true only if it created the folders, so this also shows the packet
		// folder was not already there.
		assertTrue(packetDir.mkdirs());
		FileOutputStream out = new FileOutputStream(new File(packetDir, "main.1.obb"));
		// 2048 zero bytes, the same size given to the DataPacket; the toast later reports it as
		// 2.0K, 2048 / 1024.
		out.write(new byte[2048]);
		out.close();
		// as an earlier online scan and the extraction left them
		DataPacket packet = new DataPacket(7001, 1002, PKG, "云之王国", PKG, obb.getAbsolutePath(), "", 2048);
		DatabaseManager db = app.getDatabaseManager();
		db.saveCachedPacket(packet);
		db.savePacket(packet);
		// The network is set unavailable only after both records are saved, so the tab must list
		// the packet from the cached record.
		app.setNetworkType(NetworkType.UNAVAILABLE);

		SpaceManagerPage space = Screens.open(main, PageId.PAGE_ID_SPACE_MANAGER, null, SpaceManagerPage.class);
		space.findViewById(R.id.rbPacketManagerPage).performClick();
		final ListView list = (ListView) Screens.current(main).findViewById(R.id.lvDataPacket);
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
		ListAdapter adapter = list.getAdapter();
		adapter.getView(0, null, list).findViewById(R.id.btnItemDelete).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.messageBoxBtn2).performClick();

		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 0;
			}
		});
		// Only the packet's own folder is deleted; the obb folder above it stays.
		assertFalse(packetDir.exists());
		assertTrue(obb.exists());
		assertNull(db.getPacket(PKG));
		assertEquals("删除成功，已为您节省2.0K空间", ShadowToast.getTextOfLatestToast());
	}
}
