package cn.brivovia.gamemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.game1.R;
import stubs.store.StoreServer;

/** At start the device registers (/init.html), stats go up, and the splash and a newer template come from the server; the template is applied at the next start. */
@RunWith(RobolectricTestRunner.class)
public class ServerUpdatesTest {

	@Rule
	public final ExternalResource store = Screens.store();

	@Before
	public void freshProcess() {
		Screens.freshProcess();
	}

	/**
	 * Parses the "version" file in the html dir as an integer, trimming whitespace such as a
	 * trailing newline first.
	 */
	private static int installedTemplate(BrivoViaClientApplication app) throws Exception {
		return Integer.parseInt(new String(Files.readAllBytes(new File(app.getHtmlDir(), "version").toPath())).trim());
	}

	private static boolean statSent(String prefix) {
		for (java.util.Map<String, Object> stat : StoreServer.kept("stat")) {
			if (String.valueOf(stat.get("text")).startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startRegistersDeviceAndFetchesSplashAndTemplate() throws Exception {
		final MainActivity main = StartApp.toMainScreen(StartApp.launch(), true);
		final BrivoViaClientApplication app = main.app;
		final int builtIn = installedTemplate(app);
		// All four outcomes must hold together, and they may arrive at different times, so the
		// loop waits for the last of them.
		StartApp.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.getPrefs().getBoolean("pref_posted_device_specs", false)
						&& app.getPrefs().getString("pref_splash_img_path", null) != null
						&& new File(app.getFilesDir(), ".latest_template.zip").exists() && statSent("startup`");
			}
		});
		// Exactly one device registration is expected from the start.
		assertEquals(1, StoreServer.kept("device").size());
		assertTrue(new File(app.getPrefs().getString("pref_splash_img_path", null)).length() > 0);
		assertTrue(new File(app.getPrefs().getString("pref_splash_img_bg_path", null)).length() > 0);

		// quit, and start again: the downloaded template replaces the installed one
		while (!(main.currentPage instanceof cn.brivovia.gamemanager.page.MainPage)) {
			// Back is pressed until the main page is on top, so that the next back reaches the
			// quit prompt.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		// Back on the main page opens the exit dialog, and its second button confirms the quit.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.messageDialog.findViewById(R.id.messageBoxBtn2).performClick();
		assertTrue(main.isFinishing());
		main.onPause();
		StartApp.toMainScreen(StartApp.launch(), false);
		// The second start applies the downloaded zip, so the version it reads is one above the
		// version the first start installed.
		assertEquals(builtIn + 1, installedTemplate(app));
		assertTrue(!new File(app.getFilesDir(), ".latest_template.zip").exists());
	}
}
