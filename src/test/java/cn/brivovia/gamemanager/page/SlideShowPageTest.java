/*
 * Opens the slide show through the JavaScript bridge with twelve image URIs and checks that the
 * page shows only ten of them. Each URI names a file in the cache directory "slides" and carries a
 * "url" query that points at the API host. None of those files exists beforehand, so the first
 * slide's view has to fetch s0.png. A tap on the pager then returns the screen to MainPage.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.game1.R;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridge;

/** The slide show a page opens: at most ten images, fetched when not cached yet; a tap closes it. */
@RunWith(RobolectricTestRunner.class)
public class SlideShowPageTest {

	@Rule
	public final ExternalResource store = Screens.store();

	@Test
	public void showsTenOfTwelveImagesFetchesTheMissingOneAndATapCloses() throws Exception {
		Screens.recommendSeen();
		MainActivity main = Screens.mainScreen();
		File dir = new File(main.getCacheDir(), "slides");
		dir.mkdirs();
		final File first = new File(dir, "s0.png");
		JSONArray uris = new JSONArray();
		for (int i = 0; i < 12; i++) {
			// Every entry is a local file URI followed by "?url=" and a remote icon path. The hex
			// name steps by 0x101010: i=0 gives "101010" and i=11 gives 0x101010*12, which prints
			// as "c0c0c0".
			uris.put("file://" + new File(dir, "s" + i + ".png").getAbsolutePath() + "?url="
					+ BrivoViaClientApplication.getInstance().getApiHost() + "/files/icon/" + String.format("%06x", 0x101010 * (i + 1)) + ".png");
		}
		BrivoViaClientJSBridge.showSlideShow(new BrowserTab(main),
				new JSONObject().put("json", uris.toString()).put("selectedIndex", 0));
		SlideShowPage show = Screens.await(main, SlideShowPage.class);

		ViewPager pager = (ViewPager) show.findViewById(R.id.viewPager);
		// Twelve URIs were passed but the adapter reports ten, so the page stops at ten.
		assertEquals(10, pager.getAdapter().getCount());
		// The first slide's view is built here, and the test then polls until s0.png appears on
		// disk.
		show.createView(0);
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return first.exists();
			}
		});
		// A non-zero length shows that bytes were written, not just that an empty file was
		// created.
		assertTrue(first.length() > 0);

		long now = SystemClock.uptimeMillis();
		// The down and up events share the point (10, 10) and are 50 ms apart, so the pager gets a
		// tap and not a drag.
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Screens.await(main, MainPage.class);
	}
}
