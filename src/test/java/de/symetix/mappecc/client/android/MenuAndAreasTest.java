/*
 * Exercises the app's menus and areas through the host: the options menu with terms, about and
 * logout; the public area and registration without a SIM; server links that leave the app; the
 * timed secure area; and the error dialogs that pages show. Tests change the server's data between
 * steps, then check both the screen text and the request log. The constant prefixes build the
 * exact request strings expected for the brand basego and the test MSISDN.
 */
package de.symetix.mappecc.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import de.symetix.mappecc.client.android.ui.LinearSpaceActivity;
import de.symetix.mappecc.client.android.ui.LoginActivityWithPublicAreaLink;
import de.symetix.mappecc.client.android.ui.TestableMainMenuActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The top menu, the public area, server links and resources, the secure area, and the errors a page
 * meets.
 */
public class MenuAndAreasTest extends AppTest {

	private static final String AUTH = "/auth/android/2.5.0/basego/";
	private static final String PUBLIC = "/public/android/2.5.0/basego/Menu/";
	private static final String PROCESSES = "/processes/android/2.5.0/basego/" + MSISDN + "/";

	@Test
	public void topMenuShowsTermsAndAboutAndLogsOut() throws Exception {
		launch(SIM);
		host.press(DialogInterface.BUTTON_POSITIVE);
		// Opens the options menu with the menu key. The terms dialog shows no negative button.
		host.top().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		host.tap("Terms of use");
		assertTrue(host.screen(), host.screen().contains("Prices include VAT."));
		assertEquals(View.GONE, ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		host.press(DialogInterface.BUTTON_POSITIVE);

		host.tap("Menu");
		// About shows the address and the version line, and its neutral button opens the license
		// text.
		host.tap("About");
		assertTrue(host.screen(), host.screen().contains("Example Street 1, 10115 Berlin"));
		assertTrue(host.screen(), host.screen().contains("2.5.0 - 250"));
		host.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(host.screen(), host.screen().contains("Apache License"));
		host.press(DialogInterface.BUTTON_POSITIVE);

		host.tap("Menu");
		host.tap("Log out");
		// Declining the logout keeps the app running. Confirming ends it, and the logoff for the
		// SIM user must be the very last request.
		host.press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(host.exited());
		host.tap("Menu");
		host.tap("Log out");
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.exited());
		int logoff = host.server.requests().indexOf("POST " + AUTH + "logoff user=sim;" + SIM);
		assertEquals(logoff, host.server.requests().size() - 1);

		// A new launch logs on by SIM again, so a start request for the SIM appears after the
		// logoff.
		host.launch();
		assertTrue(host.screen(), host.screen().contains("Welcome, alice"));
		assertTrue(host.server.requests().subList(logoff, host.server.requests().size()).stream().anyMatch(
				r -> r.startsWith("POST " + AUTH + "sim/" + SIM + "/start ")));
	}

	@Test
	public void publicAreaWorksWithoutLogonAndARegistrationLogsOn() throws Exception {
		// Without a SIM, the public area is reachable from the login page without logging on.
		launch(null);
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.top().findViewById(R.id.public_area_button).performClick();
		host.settle();
		host.tap("Tariffs and options");
		assertTrue(host.screen(), host.screen().contains("Price: 9.99 EUR"));
		// Two backs leave the tariffs page and the public area, returning to the login page.
		back();
		back();

		host.top().findViewById(R.id.password_forgotten_button).performClick();
		host.settle();
		// The password page's first text field takes the user name.
		host.views(EditText.class).get(0).setText("alice");
		host.tap("Send new password");
		assertTrue(host.screen(), host.screen().contains("New password sent"));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivityWithPublicAreaLink.class, host.top().getClass());

		register("bob", "bob123");
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("Welcome, bob"));

		List<String> requests = host.server.requests();
		// The public register_done request carries no user part. The menu request after it uses
		// the new MSISDN and eut;bob.
		assertTrue(requests.toString(), requests.contains("GET /publiclinks/android/2.5.0/basego"));
		assertTrue(requests.toString(), requests.contains("GET " + PUBLIC + "tariffs"));
		assertTrue(requests.toString(), requests.contains("POST " + PUBLIC + "password username=alice"));
		assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith(
				"GET " + PUBLIC + "register_done msisdn=491709876543&username=bob&") && !r.contains(" user=")));
		assertTrue(requests.toString(), requests.contains(
				"GET /processes/android/2.5.0/basego/491709876543/Menu/main user=eut;bob"));
	}

	@Test
	public void aRegistrationAfterTermsWereAcceptedAsksForThemAgain() throws Exception {
		// Alice logs out and the app is relaunched without a SIM, so carol registers on the login
		// page.
		launch(SIM);
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.tap("Menu");
		host.tap("Log out");
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.relaunch(null);

		register("carol", "carol99");
		// Carol is asked to accept the terms before reaching the main menu, and the accept request
		// for version 1 is sent as carol.
		assertTrue(host.screen(), host.screen().contains("Prices include VAT."));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("Welcome, carol"));
		assertTrue(host.server.requests().toString(), host.server.requests().stream().anyMatch(
				r -> r.startsWith("POST " + AUTH + "termsofuse/accept version=1") && r.endsWith(" user=eut;carol")));
	}

	/** Registers a user name and password for 491709876543 from the login page. */
	private void register(String username, String password) {
		host.top().findViewById(R.id.password_register_button).performClick();
		host.settle();
		// The register page's fields, in order, are MSISDN, user name, password and captcha
		// answer.
		List<EditText> fields = host.views(EditText.class);
		fields.get(0).setText("491709876543");
		fields.get(1).setText(username);
		fields.get(2).setText(password);
		fields.get(3).setText(host.server.lastCaptchaAnswer());
		host.tap("Register");
	}

	@Test
	public void serverLinkOpensItsUrlAndTheInvoiceGoesToAPdfViewer() throws Exception {
		launch(SIM);
		host.press(DialogInterface.BUTTON_POSITIVE);
		// The shop link goes to another app as an external intent with the MSISDN in its URL,
		// while the main menu stays on top.
		host.tap("Top-up shop");
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());
		assertEquals("https://shop.selfcare.example/topup?msisdn=" + MSISDN, host.externalIntents.get(0).getDataString());

		host.tap("Invoice (PDF)");
		// With no PDF app installed, the app shows a dialog instead.
		assertTrue(host.screen(), host.screen().startsWith("No app is installed that can open this file."));
		host.press(DialogInterface.BUTTON_POSITIVE);
		// Registers a viewer activity with a filter for ACTION_VIEW, the default category and
		// application/pdf in the shadow package manager, so the second tap finds a handler.
		ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		pdf.addDataType("application/pdf");
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
		host.tap("Invoice (PDF)");
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());
		Intent view = host.externalIntents.get(1);
		assertEquals("application/pdf", view.getType());
		// The file named by the intent is read as ISO-8859-1, which maps each byte to one char, so
		// binary PDF bytes cannot break the decoding.
		String file = new String(Files.readAllBytes(Paths.get(view.getData().getPath())), StandardCharsets.ISO_8859_1);
		assertTrue(file, file.startsWith("%PDF") && file.contains("(Phone number: " + MSISDN + ")"));
	}

	@Test
	public void secureAreaPageRefreshesOnceWhenItsTimeRunsOut() throws Exception {
		// Set before launch, so the secure page starts with this time.
		data.setProperty("secure_area_s", "3");
		launch(SIM);
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.tap("Secure area");
		assertTrue(host.screen(), host.screen().contains("12345678"));
		// Waits for the timeout text within the limit of 10000. The page stays a
		// LinearSpaceActivity afterwards.
		assertTrue(host.runUntil(() -> host.screen().contains("The secure area has timed out."), 10000));
		host.settle();
		assertEquals(LinearSpaceActivity.class, host.top().getClass());
		List<String> secure = new ArrayList<String>();
		for (String r : host.server.requests()) {
			if (r.contains("/Menu/secure")) {
				secure.add(r);
			}
		}
		// Exactly two secure requests are expected: the opening one and a single refresh flagged
		// refreshAfterSecureAreaTimeout=true.
		assertEquals(secure.toString(), 2, secure.size());
		assertEquals("GET " + PROCESSES + "Menu/secure refreshAfterSecureAreaTimeout=true user=sim;" + SIM, secure.get(1));
	}

	@Test
	public void pagesShowTheirErrorDialogAndServerErrorsUntilTheNextStartLogsOnAgain() throws Exception {
		launch(SIM);
		host.press(DialogInterface.BUTTON_POSITIVE);
		// The service notice opens as a dialog, and its negative button shows the page with the
		// notice text.
		host.tap("Service notice");
		assertEquals("Service notice", host.texts().get(0));
		host.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.screen(), host.screen().contains("Some services are being serviced tonight"));
		host.tap("Menu");
		host.tap("Home");
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());

		// Data edits take effect without a relaunch, since the next tap already expects the
		// failure. With only the match changed, the page shows the temporarily unavailable text;
		// with status 500 and a text, it shows that text.
		data.setProperty("fail.match", "Options/options");
		host.tap("Book options");
		assertTrue(host.screen(), host.screen().contains("The service is temporarily unavailable."));
		host.press(DialogInterface.BUTTON_POSITIVE);
		data.setProperty("fail.status", "500");
		data.setProperty("fail.text", "Back at 3 am.");
		host.tap("Book options");
		assertTrue(host.screen(), host.screen().contains("Back at 3 am."));
		host.press(DialogInterface.BUTTON_POSITIVE);
		data.setProperty("fail.match", "");

		// Terms version 2 makes a page ask for acceptance. A server clock offset of 90000 then
		// makes a page ask to log on again, after which Recharge reports not logged in.
		data.setProperty("config.version.terms_of_use_version", "2");
		host.tap("Book options");
		assertTrue(host.screen(), host.screen().contains("Please accept the current terms of use."));
		host.press(DialogInterface.BUTTON_POSITIVE);
		data.setProperty("server.time_offset_s", "90000");
		host.tap("Book options");
		assertTrue(host.screen(), host.screen().contains("Please log on again."));
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.tap("Recharge");
		assertTrue(host.screen(), host.screen().contains("You are not logged in."));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());

		// Back from the main menu, then a launch. The new start logs on by SIM with reason
		// authentication failed, asks for terms version 2, and the main menu request is the last
		// one logged.
		back();
		host.launch();
		assertTrue(host.screen(), host.screen().contains("The terms of use have changed"));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), host.screen().contains("Welcome, alice"));
		List<String> requests = host.server.requests();
		assertTrue(requests.toString(), requests.contains(
				"POST " + AUTH + "sim/" + SIM + "/start reason=authentication failed"));
		assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("POST " + AUTH + "termsofuse/accept version=2&")));
		assertEquals("GET " + PROCESSES + "Menu/main user=sim;" + SIM, requests.get(requests.size() - 1));
	}

	private void back() {
		// Back is pressed on the top activity and the host settles, so the next step reads the
		// resulting screen.
		host.top().onBackPressed();
		host.settle();
	}
}
