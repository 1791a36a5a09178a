/*
 * Drives the app through one SIM holder's series of launches against the test server. After each
 * launch it checks the screen and which auth requests that launch sent. host, data, SIM and MSISDN
 * are inherited from AppTest. Before each later step the test counts the recorded requests, so
 * that only the requests of that launch are examined.
 */
package de.symetix.mappecc.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import de.symetix.mappecc.client.android.ui.LoginActivityWithPublicAreaLink;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** SIM logon by SMS: first logon, a stored token reused or expired, a changed and an unknown SIM. */
public class SimLogonTest extends AppTest {

	/**
	 * Prefix shared by every auth request the server records; authRequestsFrom cuts it off.
	 */
	private static final String AUTH = "POST /auth/android/2.5.0/basego/";

	/**
	 * Keeps the requests from index first onward that start with AUTH, with the prefix removed, so
	 * each reads like "sim/<serial>/start reason=…". All other requests are dropped.
	 */
	private List<String> authRequestsFrom(int first) {
		List<String> requests = host.server.requests();
		return requests.subList(first, requests.size()).stream().filter(r -> r.startsWith(AUTH))
				.map(r -> r.substring(AUTH.length())).collect(Collectors.toList());
	}

	@Test
	public void smsLogonThenStoredTokenThenExpiredTokenThenChangedSim() throws Exception {
		launch(SIM);
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), host.screen().contains(MSISDN));
		// The first logon starts the SMS flow and then extends the session under the sim; user
		// name.
		assertEquals("sim/" + SIM + "/start reason=initial authentication", authRequestsFrom(0).get(0));
		assertEquals("extend user=sim;" + SIM, authRequestsFrom(0).get(1));

		int before = host.server.requests().size();
		host.relaunch(SIM);
		assertTrue(host.screen(), host.screen().contains(MSISDN));
		// No auth request at all, so the stored token was reused.
		assertTrue(authRequestsFrom(before).toString(), authRequestsFrom(before).isEmpty());

		before = host.server.requests().size();
		// Sets a 90000 s (25 hour) time offset; the assertions below expect the stored token to
		// count as expired at the client.
		data.setProperty("server.time_offset_s", "90000");
		host.relaunch(SIM);
		assertTrue(host.screen(), host.screen().contains("Your session has expired."));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), host.screen().contains(MSISDN));
		assertEquals("sim/" + SIM + "/start reason=token expired at client", authRequestsFrom(before).get(0));

		// A serial other than the one logged on before; the app reports the change.
		host.relaunch("894921000000000036");
		assertTrue(host.screen(), host.screen().contains("The SIM card has changed."));
		host.press(DialogInterface.BUTTON_POSITIVE);
		// After both dialogs the login page shows the unknown-SIM text from the test data.
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivityWithPublicAreaLink.class, host.top().getClass());
		assertEquals(data.getProperty("text.unknown_sim"),
				((TextView) host.top().findViewById(R.id.smsfailure_errortext)).getText().toString());
	}
}
