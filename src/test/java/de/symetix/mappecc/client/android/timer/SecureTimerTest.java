/*
 * Checks the SecureTimer singleton. It is given the current page and a JSON with the server's
 * "now" and "secureAreaValidUntil". When the gap between the two has passed on the main looper, it
 * asks the page to refresh its secure area. Page counts those refreshes, and each test moves the
 * looper's clock forward with idle.
 */
package de.symetix.mappecc.client.android.timer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.symetix.mappecc.client.android.ui.LinearSpaceActivity;

import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureTimerTest {

	/** A page that counts the refreshes the timer asks of it. */
	public static class Page extends LinearSpaceActivity {
		int secureAreaRefreshes;

		@Override
		public void refreshActivity(boolean afterSecureArea) {
			// Any other refresh adds 100, so a single one would break the exact counts asserted.
			secureAreaRefreshes += afterSecureArea ? 1 : 100;
		}
	}

	private final SecureTimer timer = SecureTimer.getInstance();
	private final Page page = new Page();

	@Before
	public void showPage() {
		timer.setCurrentActivity(page);
	}

	@After
	public void stopTimer() {
		// A null argument cancels a pending refresh; the singleton outlives each test, so a
		// leftover timer could otherwise fire in the next one.
		timer.refreshTimer(null);
	}

	@Test
	public void refreshesOnceWhenTheServersValidUntilIsReachedWhateverTheDeviceClockSays() throws JSONException {
		// the server's times are years away from the device's clock and cross midnight: 90 s
		timer.refreshTimer(info("2001-02-03T23:59:30Z", "2001-02-04T00:01:00Z"));
		// 30 s to midnight plus 60 s after it gives 90 s. Nothing fires at 89 s, one refresh comes
		// at 90 s, and none follows.
		idle(89000);
		assertEquals(0, page.secureAreaRefreshes);
		idle(1000);
		assertEquals(1, page.secureAreaRefreshes);
		idle(600000);
		assertEquals(1, page.secureAreaRefreshes);
	}

	@Test
	public void anExpiredAreaRefreshesAtOnceAndEachNewPageReplacesThePendingTimer() throws JSONException {
		// validUntil lies one second before now, so the refresh happens at once without idling.
		timer.refreshTimer(info("2030-01-01T12:00:00Z", "2030-01-01T11:59:59Z"));
		assertEquals(1, page.secureAreaRefreshes);

		// The second call replaces the first. At 61 s the first timer's 60 s have passed with no
		// refresh, and the 120 s timer fires by 121 s.
		timer.refreshTimer(info("2030-01-01T12:00:00Z", "2030-01-01T12:01:00Z"));
		timer.refreshTimer(info("2030-01-01T12:00:00Z", "2030-01-01T12:02:00Z"));
		idle(61000);
		assertEquals(1, page.secureAreaRefreshes);
		idle(60000);
		assertEquals(2, page.secureAreaRefreshes);

		timer.refreshTimer(info("2030-01-01T12:00:00Z", "2030-01-01T12:01:00Z"));
		// Null cancels the pending timer, and an info without secureAreaValidUntil sets no new
		// one.
		timer.refreshTimer(null);
		timer.refreshTimer(new JSONObject().put("now", "2030-01-01T12:00:00Z"));
		idle(600000);
		assertEquals(2, page.secureAreaRefreshes);
	}

	private static JSONObject info(String now, String validUntil) throws JSONException {
		return new JSONObject().put("now", now).put("secureAreaValidUntil", validUntil);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
