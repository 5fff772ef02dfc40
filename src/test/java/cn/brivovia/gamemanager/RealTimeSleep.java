package cn.brivovia.gamemanager;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's time for the start: SystemClock.sleep waits for real, as on a device, instead of
 * moving Robolectric's clock on at once (the app's background loops would otherwise spin);
 * StartApp moves the clock on as real time passes.
 */
@Implements(SystemClock.class)
public class RealTimeSleep extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		try {
			// Blocks the calling thread on the host clock; Robolectric's clock is not moved here.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so the caller can still see it after an early return.
			Thread.currentThread().interrupt();
		}
	}
}
