/*
 * Opens pages from the side menu on a fresh main screen. The About page must show the version and
 * build. The Feedback page must refuse a malformed email, then submit, close and leave its content
 * and email in StoreServer's feedback records. A CHECK_SDCARD_SIZE event must fill the storage
 * rows and show only the warning that applies.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.util.FileUtil;
import stubs.store.StoreServer;

/** Pages the side menu opens: About shows the build, Feedback sends its text and closes. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuPagesTest {

	private MainActivity main;

	@Rule
	public final ExternalResource store = Screens.store();

	@Before
	public void setUp() throws Exception {
		main = Screens.mainScreen();
	}

	@Test
	public void aboutItemShowsVersionAndBuild() throws Exception {
		main.findViewById(R.id.about_lv).performClick();
		Screens.await(main, AboutPage.class);
		String version = ((TextView) main.findViewById(R.id.tvVersion)).getText().toString();
		// The version text must start with v and end with Build plus the build string resource;
		// passing it as the message prints the actual text on failure.
		assertTrue(version, version.startsWith("v") && version.endsWith(" Build " + main.getString(R.string.build)));
	}

	@Test
	public void feedbackIsSentWithItsEmailAndClosesThePage() throws Exception {
		final BasePage under = Screens.current(main); // the first start's recommend page
		main.findViewById(R.id.feedback_lv).performClick();
		Screens.await(main, FeedbackPage.class);
		((EditText) main.findViewById(R.id.et_feedback_content)).setText("下载太慢了");
		EditText email = (EditText) main.findViewById(R.id.et_feedback_email);

		// A malformed address is refused with a toast.
		email.setText("not-an-email");
		main.findViewById(R.id.btnFeedBackSubmit).performClick();
		assertEquals("输入的Email格式不正确", ShadowToast.getTextOfLatestToast());

		email.setText("player@example.com");
		main.findViewById(R.id.btnFeedBackSubmit).performClick();
		// On success the feedback page closes, so the page under it becomes current again.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.current(main) == under;
			}
		});
		assertEquals("反馈提交成功", ShadowToast.getTextOfLatestToast());
		// The first kept feedback record carries both fields as they were typed.
		assertEquals("下载太慢了", StoreServer.kept("feedback").get(0).get("content"));
		assertEquals("player@example.com", StoreServer.kept("feedback").get(0).get("email"));
	}

	@Test
	public void storageRowsShowTheirOwnFiguresAndWarnings() throws Exception {
		// As checkSdcardSize sends it: the sdcard first (90 % used), then the memory (10 % used).
		final List checks = Arrays.asList(new Pair(1800L, 2000L), new Pair(100L, 1000L));
		// The expected row texts are computed by FileUtil.getStorageInfo from the same pairs, so
		// no formatted size is written out here.
		final List shown = FileUtil.getStorageInfo(checks);
		// The pairs are posted as the event's payload, and the rows update asynchronously.
		BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.CHECK_SDCARD_SIZE, checks, 1);
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) main.findViewById(R.id.tvSDCardSize)).getText().toString().equals(((Pair) shown.get(0)).first);
			}
		});
		assertEquals(((Pair) shown.get(1)).first, ((TextView) main.findViewById(R.id.tvMemorySize)).getText().toString());
		// Only the sdcard warning shows: 1800 of 2000 is 90 % used, while 100 of 1000 is 10 %.
		assertEquals(View.VISIBLE, main.findViewById(R.id.pbSdcardSizeWarn).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.pbMemorySizeWarn).getVisibility());
	}
}
