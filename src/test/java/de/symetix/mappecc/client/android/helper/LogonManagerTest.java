/*
 * Checks two LogonManager rules under Robolectric. The first is when the current token counts as
 * expired and which token request reason that records. The second is when starting a SIM logon is
 * reported as a SIM change. Helpers write the token expiry and the server time into the app's
 * shared ConfigParams and server clock. A recording callback turns the manager's events into a
 * list of strings that the tests compare.
 */
package de.symetix.mappecc.client.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.auth.AuthKey;
import de.symetix.mappecc.client.android.auth.LogonService;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.contract.TokenRequestReason;
import de.symetix.mappecc.crypt.CryptUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogonManagerTest {

	/**
	 * One hour in milliseconds; expiry and server times sit whole hours from now, so their order
	 * never depends on test speed.
	 */
	private static final long HOUR = 3600000L;
	/**
	 * Serial of the emulated current SIM; its hash is stored as the authenticated SIM in the
	 * change test.
	 */
	private static final String SIM = "894921000000000010";

	private final AndroidClientApp app = (AndroidClientApp) RuntimeEnvironment.getApplication();
	private final ConfigParams params = app.getConfigParams();
	/**
	 * Read once per test instance, so every offset in a test is taken from the same instant.
	 */
	private final long now = deviceNow();

	/** The device's clock as the app reads it. */
	private static long deviceNow() {
		Time now = new Time();
		now.setToNow();
		return now.toMillis(false);
	}

	/**
	 * Stores the expiry as an RFC 3339 string in UTC under AUTHENTICATED_UNTIL.
	 */
	private void tokenValidUntil(long millis) {
		Time until = new Time("UTC");
		until.set(millis);
		params.setParameter(AuthKey.AUTHENTICATED_UNTIL, until.format3339(false));
	}

	/**
	 * Sets the app's server clock, in the device's default time zone, to the given instant.
	 */
	private void serverClockAt(long millis) {
		Time serverNow = new Time();
		serverNow.set(millis);
		app.getServerClock().setCurrentServerTime(serverNow);
	}

	@Test
	public void tokenExpiryGoesByServerTimeOnceKnownAndOnlyThenGivesTheReason() {
		// With no expiry stored, the token already counts as expired.
		assertTrue(LogonManager.isCurrentTokenExpired(app));
		tokenValidUntil(now - HOUR);
		// Expired an hour ago by the device clock, yet the reason stays INITAL_AUTHENTICATION
		// while no server time is known.
		assertTrue(LogonManager.isCurrentTokenExpired(app));
		assertEquals(TokenRequestReason.INITAL_AUTHENTICATION, params.getTokenRequestReason());

		// With the server clock two hours back, the same token is valid again, so the server time
		// decides once it is set.
		serverClockAt(now - 2 * HOUR);
		assertFalse(LogonManager.isCurrentTokenExpired(app));

		tokenValidUntil(now + HOUR);
		// The token is valid one more hour by the device clock, but the server is two hours ahead,
		// so it is expired and TOKEN_EXPIRED_AT_CLIENT is recorded.
		serverClockAt(now + 2 * HOUR);
		assertTrue(LogonManager.isCurrentTokenExpired(app));
		assertEquals(TokenRequestReason.TOKEN_EXPIRED_AT_CLIENT, params.getTokenRequestReason());
	}

	/**
	 * Binds LogonService to the app, sets the emulated SIM serial and the stored hash, starts the
	 * logon, then idles the main looper. Idling makes callbacks posted there run before the events
	 * are returned.
	 */
	private List<String> startSimLogon(String storedSimHash, String currentSim) {
		final List<String> events = new ArrayList<String>();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LogonService.class),
				Robolectric.buildService(LogonService.class).create().get().onBind(null));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(currentSim);
		params.setParameter(AuthKey.AUTHENTICATED_SIM_HASH, storedSimHash);
		new LogonManager(app, app, new LogonManager.LogonManagerCallback() {
			@Override
			public void onLogonProcessInitiated() {
				events.add("logon started");
			}

			@Override
			public void onSuccess() {
				events.add("success");
			}

			@Override
			public void onError(LogonErrorCode code, Object data, Throwable t) {
				events.add(code.name());
			}
		}).startSimLogon(currentSim);
		shadowOf(Looper.getMainLooper()).idle();
		return events;
	}

	@Test
	public void onlyAStoredHashOfAnotherSimIsASimChange() {
		// A missing hash and the hash of the same SIM both just start the logon; only a hash of
		// another serial gives SimChanged.
		assertEquals("[logon started]", startSimLogon(null, SIM).toString());
		assertEquals("[logon started]", startSimLogon(CryptUtils.buildHash(SIM), SIM).toString());
		assertEquals("[SimChanged]", startSimLogon(CryptUtils.buildHash(SIM), "894921000000000028").toString());
	}
}
