package cn.brivovia.gamemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.service.UpgradeService;
import cn.brivovia.gamemanager.ui.MessageBox;

/** The self-upgrade from the start and from the side menu's check-update item: the check after start-up offers the store's newer client; "update" downloads it and opens the installer; the menu's label follows the check. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpgradeTest {

	@Rule
	public final ExternalResource store = Screens.store();

	@Before
	public void freshProcess() {
		// JUnit applies the store rule first, so the server is already listening when this runs.
		Screens.freshProcess();
	}

	@Test
	public void checkAtStartOffersUpgradeAndUpdateOpensInstaller() throws Exception {
		// a later run: guide and recommendations seen, so the check is not held back
		BrivoViaClientApplication.getInstance().getPrefs().edit().putInt("tiro_guide_images", 1)
				.putBoolean("recommend_is_showed", true).commit();
		// false: prefs mark the guide as seen, so no guide tap is expected.
		final MainActivity main = StartApp.toMainScreen(StartApp.launch(), false);
		StartApp.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return main.messageDialog != null && main.messageDialog.isShowing();
			}
		});
		assertEquals("UPGRADE", main.messageDialog.getMessageTag());
		assertTrue(main.prefs.getBoolean("pref_has_new_version", false));

		// messageBoxBtn2 is the dialog's "update" button.
		main.messageDialog.findViewById(R.id.messageBoxBtn2).performClick();
		// A one-slot array lets the anonymous Callable hand the intent back.
		final Intent[] installer = new Intent[1];
		StartApp.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes each intent it returns; anything that is not
				// ACTION_VIEW is dropped unstarted.
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
					installer[0] = next;
				}
				return installer[0] != null;
			}
		});
		// The installer is opened on the downloaded APK, which must be non-empty on disk.
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		assertTrue(new File(installer[0].getData().getPath()).length() > 0);
	}

	@Test
	public void menuCheckUpdateOffersUpgradeAndUpdateStartsItsDownload() throws Exception {
		// a first run: the check at start is held back, so the dialog comes from the menu item
		final MainActivity main = StartApp.toMainScreen(StartApp.launch(), true);
		final TextView label = (TextView) main.findViewById(R.id.bottom_check);
		// Before any check the label shows the app's "already up to date" text.
		assertEquals("已经是最新版本", label.getText().toString());
		label.performClick();
		StartApp.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof MessageBox && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		MessageBox offer = (MessageBox) ShadowDialog.getLatestDialog();
		// The menu's offer is a new MessageBox, not the start-up messageDialog.
		assertTrue(offer != main.messageDialog);
		assertEquals("版本更新", ((TextView) offer.findViewById(R.id.tvTitle)).getText().toString());
		// the menu's label follows the check's outcome
		StartApp.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return label.getText().toString().equals("有可更新版本");
			}
		});

		offer.findViewById(R.id.messageBoxBtn2).performClick();
		Intent service;
		// No runUntil ran after the click, so its started services are still queued; this loop
		// pops them and drops any before UpgradeService unstarted.
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!UpgradeService.class.getName().equals(service.getComponent().getClassName()));
		// The URL is the assertion message, so a failure shows what was sent.
		assertTrue(service.getStringExtra("appUrl"), service.getStringExtra("appUrl").endsWith("/files/apk/client.apk"));
	}
}
