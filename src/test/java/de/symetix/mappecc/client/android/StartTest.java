/*
 * Checks the first launch with a readable SIM. The terms of use are shown, and accepting them
 * leads to the main menu with the account's number and balance. The server must have received the
 * terms acceptance.
 */
package de.symetix.mappecc.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import de.symetix.mappecc.client.android.ui.TestableMainMenuActivity;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void launcherLogsOnBySmsAndShowsTheMainMenuOfTheAccount() throws Exception {
		launch(SIM);
		assertTrue(host.screen(), host.screen().contains("Terms of use"));
		host.press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(TestableMainMenuActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains(MSISDN));
		assertTrue(host.screen(), host.screen().contains("12.50 EUR"));
		// Any recorded request may match; only the part up to version=1& is fixed.
		assertTrue(host.server.requests().toString(), host.server.requests().stream().anyMatch(
				r -> r.startsWith("POST /auth/android/2.5.0/basego/termsofuse/accept version=1&")));
	}
}
