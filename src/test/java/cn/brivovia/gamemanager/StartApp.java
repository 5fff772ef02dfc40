package cn.brivovia.gamemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import cn.brivovia.game1.R;
import stubs.store.StoreServer;

/**
 * Starts the app under Robolectric, its host: the store stand-in on 127.0.0.1:18080, the launcher
 * activity from the manifest, then the main looper until the main screen shows, and prints the
 * texts it shows. Run: mvn -B -ntp test -Dtest=StartApp
 * The host's part only: it runs the main looper as real time passes (RealTimeSleep), creates the
 * activities and services the app starts, and, as the user, taps the first-run guide's start button.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Binds directly, without the retry in Screens.startStore, so a taken port fails at once.
		StoreServer.start(18080);
		try {
			MainActivity main = toMainScreen(launch(), true);
			StringBuilder sb = new StringBuilder();
			visibleTexts(main.getWindow().getDecorView(), sb);
			System.out.println("main screen:" + sb);
		} finally {
			StoreServer.stop();
		}
	}

	/** Starts the launcher activity the manifest names, on a device with its storage mounted. */
	static Activity launch() throws Exception {
		// Storage is set mounted before the launcher's onCreate runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(intent);
	}

	/** Runs the looper from the launcher until MainActivity shows its pages; taps the guide's start button when asked to. */
	static MainActivity toMainScreen(final Activity launcher, boolean tapGuide) throws Exception {
		// A one-slot array holds the top activity across the Callable's calls.
		final Activity[] top = { launcher };
		runUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Taps only once the guide frame is visible and its items are loaded.
				if (top[0] instanceof UserGuideActivity && tapGuide && guideShown((UserGuideActivity) top[0])) {
					top[0].findViewById(R.id.btnGo).performClick();
				}
				// Each started activity is built and set up; the previous one is left as it is.
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null) {
					top[0] = start(next);
				}
				// The main screen counts as reached only once MainActivity has a current page.
				return top[0] instanceof MainActivity && ((MainActivity) top[0]).currentPage != null;
			}
		});
		return (MainActivity) top[0];
	}

	static boolean guideShown(UserGuideActivity guide) {
		return guide.userGuideFrame != null && guide.userGuideFrame.getVisibility() == View.VISIBLE
				&& guide.guideItems != null;
	}

	/** Runs the main looper and creates the services the app started until the condition holds. */
	static void runUntil(Callable<Boolean> condition) throws Exception {
		// A 60 s limit on host time, not Robolectric's clock.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Intent service;
			// Queued services are created and started before the looper runs, so work they post
			// runs in this same pass.
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				startService(service);
			}
			// Sleeping 10 ms on the host, then moving the looper 10 ms, keeps Robolectric's clock
			// in step with real time for the app's threads.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		// The intent must name its component explicitly.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, and makes it visible.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** One instance per service class, as on a device: a later start reaches the running one. */
	@SuppressWarnings("unchecked")
	static void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> running = services.get(name);
		// A controller left from an earlier test's Application is replaced, not reused.
		if (running == null || running.get().getApplication() != RuntimeEnvironment.getApplication()) {
			running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			services.put(name, running);
		}
		// startId only grows, across all services and tests, so every start gets a new id.
		running.withIntent(intent).startCommand(0, ++startId);
	}

	/**
	 * Static, so it outlives a test; hence the Application check above.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private static int startId;

	static void visibleTexts(View v, StringBuilder sb) {
		// isShown is false if this view or an ancestor is hidden, so a whole hidden subtree is
		// skipped.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append("\n  ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				visibleTexts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
