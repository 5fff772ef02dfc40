package cn.brivovia.gamemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.brivovia.game1.R;

/** The self-upgrade from the start: the check after start-up offers the store's newer client; "update" downloads it and opens the installer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class)
public class SelfUpgradeTest {

	@Rule
	public final ExternalResource store = Screens.store();

	@Before
	public void freshProcess() {
		Screens.freshProcess();
	}

	@Test
	public void checkAtStartOffersUpgradeAndUpdateOpensInstaller() throws Exception {
		// a later run: guide and recommendations seen, so the check is not held back
		BrivoViaClientApplication.getInstance().getPrefs().edit().putInt("tiro_guide_images", 1)
				.putBoolean("recommend_is_showed", true).commit();
		final MainActivity main = StartApp.toMainScreen(StartApp.launch(), false);
		StartApp.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return main.messageDialog != null && main.messageDialog.isShowing();
			}
		});
		assertEquals("UPGRADE", main.messageDialog.getMessageTag());
		assertTrue(main.prefs.getBoolean("pref_has_new_version", false));

		main.messageDialog.findViewById(R.id.messageBoxBtn2).performClick();
		final Intent[] installer = new Intent[1];
		StartApp.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
					installer[0] = next;
				}
				return installer[0] != null;
			}
		});
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		assertTrue(new File(installer[0].getData().getPath()).length() > 0);
	}
}
