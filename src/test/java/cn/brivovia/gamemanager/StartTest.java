package cn.brivovia.gamemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.CheckBox;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.download.DownloadHelper;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.page.MainPage;
import cn.brivovia.gamemanager.page.RecommendPage;

/** The start: launcher, splash, init, first-run image guide, main screen; back on it asks to quit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public final ExternalResource store = Screens.store();

	@Before
	public void freshProcess() throws Exception {
		slowServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Screens.freshProcess();
	}

	@Test
	public void firstRunShowsImageGuideThenMainPage() throws Exception {
		final UserGuideActivity guide = (UserGuideActivity) StartApp.launch();
		StartApp.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return StartApp.guideShown(guide);
			}
		});
		assertEquals(2, guide.guideItems.size());
		assertEquals(1, guide.app.getPrefs().getInt("tiro_guide_images", -1));

		MainActivity main = StartApp.toMainScreen(guide, true);
		assertTrue(guide.isFinishing());
		assertTrue(BrivoViaClientApplication.getInstance().isInitDone());
		// first start: the recommend page over the main page; back closes it for good
		assertTrue(main.currentPage instanceof RecommendPage);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.currentPage instanceof MainPage);
		assertEquals("", main.prefs.getString("recommend_jsonarray_data", ""));
		// a page switch that names no page leaves the main page up
		main.onMessage(PooledMessage.obtain(MessageType.SWITCH_PAGE, null, 3, null));
		assertTrue(main.currentPage instanceof MainPage);
	}

	/** Takes connections and never answers, so a download from it stays unfinished. */
	private ServerSocket slowServer;

	@After
	public void closeSlowServer() throws Exception {
		slowServer.close();
	}

	/** What an earlier run left: the guide and the recommendations seen, the shortcuts made. */
	private static void laterRun() {
		BrivoViaClientApplication.getInstance().getPrefs().edit().putInt("tiro_guide_images", 1)
				.putBoolean("prefs_key_shortcut", false).putBoolean("recommend_is_showed", true).commit();
	}

	/** A later run up to the main page, a download from a server that never answers running, then back. */
	private MainActivity laterRunWithDownloadThenBack() throws Exception {
		laterRun();
		Activity guide = StartApp.launch();
		final MainActivity main = StartApp.toMainScreen(guide, false);
		assertFalse(StartApp.guideShown((UserGuideActivity) guide));
		assertTrue(main.currentPage instanceof MainPage);
		final BrivoViaClientApplication app = main.app;
		StartApp.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.getDownloadService() != null;
			}
		});
		DownloadHelper.createDownloadTask(1003, "cn.example.speedrally", "Speed Rally", "1.0", 1,
				"http://127.0.0.1:" + slowServer.getLocalPort() + "/cn.example.speedrally.apk", app.getApiHost() + "/files/icon/ffb300.png", "", 100000, 1, "", 0, "", 1003);
		StartApp.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.getDownloadService().getActiveCount() > 0;
			}
		});
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return main;
	}

	@Test
	public void backOnMainPageAsksToQuitAndQuittingStopsDownloads() throws Exception {
		final MainActivity main = laterRunWithDownloadThenBack();
		final BrivoViaClientApplication app = main.app;
		assertTrue(main.messageDialog.isShowing());
		assertEquals("EXIT", main.messageDialog.getMessageTag());
		assertTrue(main.messageDialog.isCheckBoxChecked());

		// unticking "continue downloading after exit", then confirming
		((CheckBox) main.messageDialog.findViewById(R.id.checkbox)).setChecked(false);
		main.messageDialog.findViewById(R.id.messageBoxBtn2).performClick();
		assertTrue(main.isFinishing());
		StartApp.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.getDownloadService().getActiveCount() == 0;
			}
		});
	}

	@Test
	public void quittingWithContinueTickedKeepsDownloads() throws Exception {
		MainActivity main = laterRunWithDownloadThenBack();
		main.messageDialog.findViewById(R.id.messageBoxBtn2).performClick();
		assertTrue(main.isFinishing());
		// the quit task stops downloads in the background; given time, it would have
		Thread.sleep(1000);
		assertTrue(main.app.getDownloadService().getActiveCount() > 0);
	}
}
