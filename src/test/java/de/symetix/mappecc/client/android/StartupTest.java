/*
 * Covers what the app does at startup, before and around the SIM logon: the rooted-device warning,
 * a forced update, the terms of use and a fake SIM serial. Each test sets its case through the
 * data properties or host settings before launch. Dialogs are answered with host.press. Outcomes
 * are read from the screen text, from whether the app exited, from the intents it sent out and
 * from the requests the test server recorded.
 */
package de.symetix.mappecc.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.symetix.mappecc.contract.UriProperty;

import org.junit.Test;

/** Rooted-device warning, forced update, terms of use, QA settings. */
public class StartupTest extends AppTest {

	/**
	 * A second SIM serial whose logon shows MSISDN2; launching with it brings up the terms dialog.
	 */
	private static final String SIM2 = "894921000000000028";
	private static final String MSISDN2 = "491709876543";

	/**
	 * The application under test, cast to reach its rooted-since time and its config.
	 */
	private AndroidClientApp app() {
		return (AndroidClientApp) host.app;
	}

	/**
	 * True if any recorded request starts with prefix.
	 */
	private boolean requested(String prefix) {
		return host.server.requests().stream().anyMatch(r -> r.startsWith(prefix));
	}

	@Test
	public void rootedDeviceWarningExitsWhenRejectedAndAcceptedIsSentWithTheLogon() throws Exception {
		// With both set, the warning appears with its positive button gone, so rejecting is the
		// only way out.
		data.setProperty("config.ui.rdw", "true");
		data.setProperty("config.ui.rrd", "true");
		launch(SIM);
		assertTrue(host.screen(), host.screen().contains("This device is rooted."));
		assertEquals(View.GONE, ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		host.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.exited());
		// Rejecting stores no rooted-since time.
		assertNull(app().getDeviceRootedSince());

		// With rrd off the warning can be accepted; the second press answers the dialog that
		// follows.
		data.setProperty("config.ui.rrd", "false");
		host.relaunch(SIM);
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), host.screen().contains(MSISDN));
		assertNotNull(app().getDeviceRootedSince());
		// The accepted time is the one the server received, as read back through lastDrs.
		assertEquals(app().getDeviceRootedSince(), host.server.lastDrs());
	}

	@Test
	public void outdatedClientOpensTheUpdateLinkAndFinishes() throws Exception {
		// A minimum version above the 2.5.0 in the request paths makes the launch show the
		// unsupported-version dialog.
		data.setProperty("config.version.oldest_supported_client_version", "2.6.0");
		launch(SIM);
		assertTrue(host.screen(), host.screen().contains("no longer supported"));
		host.press(DialogInterface.BUTTON_POSITIVE);

		assertTrue(host.exited());
		Intent update = host.externalIntents.get(0);
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		// The link is the configured server endpoint plus /update?package= and the app's package
		// name.
		assertEquals(app().getConfigParams().getString(UriProperty.SERVER_ENDPOINT) + "/update?package="
				+ host.app.getPackageName(), update.getDataString());
		// Finishing here means the terms of use are never fetched.
		assertFalse(requested("GET /config/android/2.5.0/basego/termsofuse"));
	}

	@Test
	public void termsDeclinedExitAcceptedAreSentAndRequiredAgainAreShownAgain() throws Exception {
		launch(SIM2);
		host.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.exited());
		// Declining the terms exits before any auth request is sent.
		assertFalse(requested("POST /auth/"));

		host.relaunch(SIM2);
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), host.screen().contains(MSISDN2));
		assertTrue(requested("POST /auth/android/2.5.0/basego/termsofuse/accept version=1&"));

		// without a readable SIM alice logs on with her password; she has not accepted the terms
		host.relaunch(null);
		((EditText) host.top().findViewById(R.id.username)).setText("alice");
		((EditText) host.top().findViewById(R.id.password)).setText("alice123");
		host.top().findViewById(R.id.login_button).performClick();
		host.settle();
		assertTrue(host.screen(), host.screen().contains("You use the self-care app at your own risk."));
		host.press(DialogInterface.BUTTON_POSITIVE);

		assertTrue(host.screen(), host.screen().contains(MSISDN));
		// The acceptance for alice is sent under the user name eut;alice.
		assertTrue(host.server.requests().stream().anyMatch(r -> r.startsWith(
				"POST /auth/android/2.5.0/basego/termsofuse/accept version=1&") && r.endsWith("user=eut;alice")));
	}

	/**
	 * Starts a fresh host with the fake SIM serial settings applied before launch. The device
	 * still reports SIM, so a logon with SIM2 shows that the fake serial replaced it.
	 */
	private void launchWithFakeSimSerial(String mode, String number) throws Exception {
		host = new AppHost(data);
		host.customize("fake.simserial.mode", mode);
		host.customize("fake.simserial.no", number);
		host.setSimSerial(SIM);
		host.launch();
	}

	@Test
	public void fixedFakeSimSerialLogsOnWithThatSerial() throws Exception {
		launchWithFakeSimSerial("FIXED", "2");
		host.press(DialogInterface.BUTTON_POSITIVE);

		assertTrue(host.screen(), host.screen().contains(MSISDN2));
		assertTrue(requested("POST /auth/android/2.5.0/basego/sim/" + SIM2 + "/start"));
	}

	@Test
	public void popupFakeSimSerialLogsOnWithTheTypedSerial() throws Exception {
		launchWithFakeSimSerial("POPUP", "");
		assertTrue(host.screen(), host.screen().contains("Set sim serial for simulator mapping"));
		((EditText) ((ViewGroup) host.dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("2");
		// The first press confirms the typed serial; the second answers the dialog that follows.
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.press(DialogInterface.BUTTON_POSITIVE);

		assertTrue(host.screen(), host.screen().contains(MSISDN2));
		assertTrue(requested("POST /auth/android/2.5.0/basego/sim/" + SIM2 + "/start"));
	}
}
