/*
 * Puts three APK files and one text file on external storage, opens the space manager page, and
 * waits for its scan to fill the downloaded-package list. It then checks the letter grouping, that
 * the dot folder is skipped, deletion through the row button and confirm dialog, the installed
 * mark set by a PACKAGE_INSTALLED event, and that AppListAdapter keeps tick states aligned with
 * rows when an entry is inserted ahead of them.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.model.AppInfo;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;

/** The space manager's package tab, as the side menu opens it: APK files on storage, grouped by letter, deleted. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedPkgsPageTest {

	private File storage;

	@Rule
	public final ExternalResource store = Screens.store();

	@Before
	public void setUp() throws Exception {
		storage = Environment.getExternalStorageDirectory();
	}

	@Test
	public void scanListsApksByLetterAndDeletesOne() throws Exception {
		File miner = apk("Download/miner.apk", "cn.example.starminer");
		File cloud = apk("games/old/cloud.apk", "cn.example.cloudkingdom");
		// An APK under a folder whose name starts with a dot; it must neither be listed nor
		// touched by the delete.
		File hidden = apk(".cache/skip.apk", "cn.example.speedrally");
		File notes = new File(storage, "Download/notes.txt");
		// An empty non-APK file in the same folder as a listed APK, which the scan must not list.
		new FileOutputStream(notes).close();

		MainActivity main = Screens.mainScreen();
		Screens.open(main, PageId.PAGE_ID_SPACE_MANAGER, null, SpaceManagerPage.class);
		final ListView list = (ListView) main.findViewById(R.id.lvDownloaded);
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Four rows means two letter rows plus two APKs. The wait also requires the list
				// to be long-clickable before the list is read.
				return list.getAdapter() != null && list.getAdapter().getCount() == 4 && list.isLongClickable();
			}
		});
		// a letter row before each APK, in name order; the hidden folder is skipped
		assertEquals("C", ((AppInfo) list.getAdapter().getItem(0)).label);
		assertEquals(cloud.getPath(), ((AppInfo) list.getAdapter().getItem(1)).apkPath);
		assertEquals("S", ((AppInfo) list.getAdapter().getItem(2)).label);
		assertEquals(miner.getPath(), ((AppInfo) list.getAdapter().getItem(3)).apkPath);

		// the row's delete button, then OK in the confirm box
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 4;
			}
		});
		list.getChildAt(1).findViewById(R.id.btnItemButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.messageBoxBtn2).performClick();

		assertFalse(cloud.exists());
		assertTrue(miner.exists() && hidden.exists());
		// Deleting the only C entry also drops its letter row, so the count falls from 4 to 2 and
		// the remaining APK moves to index 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(miner.getPath(), ((AppInfo) list.getAdapter().getItem(1)).apkPath);

		// installing the game marks its row, past the letter row before it
		PackageInfo installed = new PackageInfo();
		installed.packageName = "cn.example.starminer";
		// The posted package name matches the remaining APK's package, and that is how the page
		// finds the row to mark.
		BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.PACKAGE_INSTALLED,
				new Pair(new InstalledPackage(installed), null), 3);
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Index 1 rather than 0, because index 0 is the S letter row.
				return ((AppInfo) list.getAdapter().getItem(1)).infoText.startsWith("已安装");
			}
		});

		// a ticked row keeps its tick when an APK added later sorts before it
		AppListAdapter adapter = (AppListAdapter) list.getAdapter();
		// Ticks the remaining APK's row at index 1.
		adapter.getCheckedStates().set(1, true);
		AppInfo added = new AppInfo();
		added.sortKey = "A";
		added.groupLetter = "A";
		added.apkPath = new File(storage, "Download/alpha.apk").getPath();
		// Although the entry is added at the end position, its A sort key places it ahead, so the
		// ticked row shifts from 1 to 2. The tick must move with it and must not stay on index 0.
		adapter.addApp(adapter.getCount(), added);
		assertEquals(miner.getPath(), ((AppInfo) adapter.getItem(2)).apkPath);
		assertTrue(adapter.isChecked(2));
		assertFalse(adapter.isChecked(0));
	}

	/** A catalogue game's APK, as the store stand-in serves it, copied to the path on storage. */
	private File apk(String path, String pkg) throws Exception {
		File f = new File(storage, path);
		// Parent folders are created first, since paths such as games/old do not exist on fresh
		// storage.
		f.getParentFile().mkdirs();
		InputStream in = new URL("http://127.0.0.1:18080/files/apk/" + pkg + ".apk").openStream();
		FileOutputStream out = new FileOutputStream(f);
		byte[] buf = new byte[8192];
		// Copies in 8 KB chunks until read returns -1 at end of stream.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		out.close();
		in.close();
		return f;
	}
}
