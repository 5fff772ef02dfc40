package cn.brivovia.gamemanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.net.BindException;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.page.BasePage;
import cn.brivovia.gamemanager.page.PageId;
import stubs.store.StoreServer;

/** For the page tests: the main screen reached from the launcher, and pages opened on it as the app opens them (SWITCH_PAGE). */
public final class Screens {

	private Screens() {
	}

	/** The store stand-in on the api_host port; waits while another test run on this machine holds the port. */
	public static void startStore() throws Exception {
		// Up to 601 tries 500 ms apart, about 5 minutes, then the last BindException is rethrown.
		for (int i = 0;; i++) {
			try {
				// The app's api_host must point at this port.
				StoreServer.start(18080);
				return;
			} catch (BindException e) {
				if (i == 600) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/** The store stand-in around each test of a class: {@code @Rule public final ExternalResource store = Screens.store();} */
	public static ExternalResource store() {
		return new ExternalResource() {
			protected void before() throws Throwable {
				startStore();
			}

			protected void after() {
				// Stopping after every test frees the port for the next test's before().
				StoreServer.stop();
			}
		};
	}

	/** Statics of an earlier test's process: this test's application starts as a new process. */
	public static void freshProcess() {
		// Statics keep their value from the previous test in this JVM; this one is set back as a
		// new process would have it.
		MainActivity.ready = false;
		// Robolectric builds a new Application per test; if instance still names an older one, it
		// is cleared and onCreate runs again on the new one.
		if (BrivoViaClientApplication.instance != RuntimeEnvironment.getApplication()) {
			BrivoViaClientApplication.instance = null;
			RuntimeEnvironment.getApplication().onCreate();
		}
	}

	/** A fresh start (the first-run guide tapped through) up to the main screen. */
	public static MainActivity mainScreen() throws Exception {
		freshProcess();
		return StartApp.toMainScreen(StartApp.launch(), true);
	}

	/** A game installed on the device, as the package manager lists it. */
	public static void install(String pkg, int versionCode, String versionName, int uid) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.uid = uid;
		info.applicationInfo.sourceDir = "/data/app/" + pkg + "-1.apk";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** What an earlier run left: the first-start recommendations seen. */
	public static void recommendSeen() {
		// Mode 0 is MODE_PRIVATE, and "BrivoViaClient" must be the app's own prefs file; commit
		// writes before returning, so the app reads it at launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("BrivoViaClient", 0).edit()
				.putBoolean("recommend_is_showed", true).commit();
	}

	/** Posts SWITCH_PAGE as the app's senders do and runs the looper until a page of that class is on top. */
	public static <T extends BasePage> T open(final MainActivity main, PageId id, Object data, final Class<T> pageClass)
			throws Exception {
		BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.SWITCH_PAGE, new Pair(id, data), 3);
		return await(main, pageClass);
	}

	/** Runs the looper until a page of that class is on top. */
	public static <T extends BasePage> T await(final MainActivity main, final Class<T> pageClass) throws Exception {
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// isInstance is false for null, so this also waits until a page exists.
				return pageClass.isInstance(main.currentPage);
			}
		});
		return pageClass.cast(main.currentPage);
	}

	public static BasePage current(MainActivity main) {
		return main.currentPage;
	}

	/** Runs the main looper (and starts the services the app asks for) until the condition holds, 60 s at most. */
	public static void runUntil(Callable<Boolean> condition) throws Exception {
		StartApp.runUntil(condition);
	}
}
