package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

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
import cn.brivovia.gamemanager.Screens;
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
		// The version text starts with "v" and ends with " Build " plus the build string.
		assertTrue(version, version.startsWith("v") && version.endsWith(" Build " + main.getString(R.string.build)));
	}

	@Test
	public void feedbackIsSentWithItsEmailAndClosesThePage() throws Exception {
		final BasePage under = Screens.current(main); // the first start's recommend page
		main.findViewById(R.id.feedback_lv).performClick();
		Screens.await(main, FeedbackPage.class);
		((EditText) main.findViewById(R.id.et_feedback_content)).setText("下载太慢了");
		EditText email = (EditText) main.findViewById(R.id.et_feedback_email);

		email.setText("not-an-email");
		// An invalid email is refused with a toast, and the page stays open.
		main.findViewById(R.id.btnFeedBackSubmit).performClick();
		assertEquals("输入的Email格式不正确", ShadowToast.getTextOfLatestToast());

		email.setText("player@example.com");
		main.findViewById(R.id.btnFeedBackSubmit).performClick();
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A valid submit closes the page back to the one beneath it.
				return Screens.current(main) == under;
			}
		});
		assertEquals("反馈提交成功", ShadowToast.getTextOfLatestToast());
		// Index 0 is the valid submit: the refused one never reached the store server.
		assertEquals("下载太慢了", StoreServer.kept("feedback").get(0).get("content"));
		assertEquals("player@example.com", StoreServer.kept("feedback").get(0).get("email"));
	}
}
