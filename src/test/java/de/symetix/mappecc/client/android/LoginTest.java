/*
 * Drives the logon screens through the host against the self-care server and checks both the text
 * the app shows and the requests the server logged. Each test edits data before launching, then
 * fills fields, clicks buttons and answers dialogs through small helpers. view, errorText and
 * dialogMessage read from whatever activity or dialog is on top, so each read follows a settle or
 * a press. The request helpers match plain substrings of the whole request log, so their counts
 * include every matching request since the server started.
 */
package de.symetix.mappecc.client.android;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.ServiceState;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.symetix.mappecc.client.android.ui.LinearSpaceActivity;
import de.symetix.mappecc.client.android.ui.LoginActivity;
import de.symetix.mappecc.client.android.ui.TestableMainMenuActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import selfcare.SelfCareServer;

/** The logon paths besides the SIM logon: MSISDN + captcha, user name + password, SMS timeout and no signal, server errors. */
public class LoginTest extends AppTest {

	private static final String AUTH = "/auth/android/2.5.0/basego/";

	@Test
	public void msisdnAndCaptchaLogOnWhenNoSimSerialCanBeRead() throws Exception {
		// With no SIM serial the first dialog is accepted. The login page then reports the missing
		// SIM and already holds a captcha bitmap.
		launch(null);
		host.press(BUTTON_POSITIVE);
		assertEquals(text(R.string.texts_0_simcard_not_available), errorText());
		assertNotNull(((BitmapDrawable) ((ImageView) view(R.id.captcha_image)).getDrawable()).getBitmap());

		// An empty MSISDN and captcha are refused in the app with a dialog.
		logOnByMsisdn("", "");
		assertEquals(text(R.string.texts_0_msisdn_captcha_input_not_valid), dialogMessage());
		host.press(BUTTON_POSITIVE);
		// Prefixing 1 makes the answer differ from the server's last captcha, so the server's
		// wrong-captcha text appears. Confirming it ends the app.
		logOnByMsisdn(MSISDN, "1" + host.server.lastCaptchaAnswer());
		assertEquals(data.getProperty("text.wrong_captcha"), dialogMessage());
		host.press(BUTTON_POSITIVE);
		assertTrue(host.exited());

		// lastCaptchaAnswer is read after the new launch, so it belongs to the captcha shown now.
		// An unknown number is refused by the server.
		host.launch();
		logOnByMsisdn("491700000000", host.server.lastCaptchaAnswer());
		assertEquals(data.getProperty("text.unknown_msisdn"), dialogMessage());
		host.press(BUTTON_POSITIVE);

		host.launch();
		String captcha = host.server.lastCaptchaAnswer();
		// The spaces around the MSISDN are trimmed. The start request carries the bare number and
		// is followed by an extend, then the main menu request.
		logOnByMsisdn(" " + MSISDN + " ", captcha);
		assertTrue(host.screen(), host.top() instanceof TestableMainMenuActivity && host.screen().contains(MSISDN));
		// auth.get(size - 3) and size - 2 are the start and extend of this last logon; earlier
		// launches logged their auth requests before them.
		List<String> auth = requests(AUTH);
		assertEquals("POST " + AUTH + "msisdn/" + MSISDN + "/start reason=initial authentication&captcha=" + captcha,
				auth.get(auth.size() - 3));
		assertEquals("POST " + AUTH + "extend user=msisdn;" + MSISDN, auth.get(auth.size() - 2));
		assertTrue(last().endsWith("/Menu/main user=msisdn;" + MSISDN));
	}

	@Test
	public void userNameAndPasswordLogOnAndStayLoggedInForTheLoginPeriod() throws Exception {
		// Without signal, the login page shows the no-GSM error together with the user name and
		// password form.
		launchWithoutSignal();
		assertEquals(text(R.string.texts_0_no_gsm_error), errorText());

		// An empty password is refused in the app and alice12 is refused as wrong credentials.
		// alice123 with stay logged in then succeeds.
		logOnByPassword("alice", "", false);
		assertEquals(text(R.string.texts_0_emptycredentials_text), dialogMessage());
		host.press(BUTTON_POSITIVE);
		logOnByPassword("alice", "alice12", false);
		assertEquals(text(R.string.texts_0_wrongcredentials_text), dialogMessage());
		host.press(BUTTON_POSITIVE);
		logOnByPassword("alice", "alice123", true);
		assertTrue(host.screen(), host.top() instanceof TestableMainMenuActivity && host.screen().contains(MSISDN));
		// Two extend requests are expected for eup;alice, while the menu request carries
		// eut;alice.
		assertEquals(2, requests("POST " + AUTH + "extend user=eup;alice").size());
		assertTrue(last().endsWith("/Menu/main user=eut;alice"));

		// Requests from before the relaunch are skipped, so only the relaunch's traffic is
		// checked.
		int before = host.server.requests().size();
		// Moves the server clock to one hour before the login period runs out; for example, a
		// period of 86400 gives an offset of 82800. The stored logon must still be used without
		// any extend request.
		data.setProperty("server.time_offset_s", Long.toString(Long.parseLong(data.getProperty("config.ui.login_period")) - 3600));
		host.relaunch(SIM);
		assertTrue(host.screen(), host.top() instanceof TestableMainMenuActivity && host.screen().contains(MSISDN));
		List<String> after = host.server.requests().subList(before, host.server.requests().size());
		assertTrue(after.toString(), after.stream().noneMatch(r -> r.contains("/extend")));
		assertTrue(after.get(after.size() - 1).endsWith("/Menu/main user=eut;alice"));
	}

	@Test
	public void noSignalAndSmsTimeoutsOfferRetryAndFromTheThirdTimeoutMailToSupport() throws Exception {
		// Set before launch, like every data edit in this test.
		data.setProperty("token.temp_lifetime_s", "2");
		launchWithoutSignal();
		assertEquals(text(R.string.texts_0_no_gsm_error), errorText());

		// Signal comes back, but with holdSms set each retry ends in a timeout text instead of a
		// logon.
		host.setServiceState(ServiceState.STATE_IN_SERVICE);
		host.holdSms = true;
		// The first two timeouts each show their own text and keep the retry button visible.
		for (int text : new int[] {R.string.texts_0_first_sms_timeout_error, R.string.texts_0_second_sms_timeout_error}) {
			view(R.id.smsfailure_retry_button).performClick();
			awaitErrorText(text(text));
			assertEquals(View.VISIBLE, view(R.id.smsfailure_retry_button).getVisibility());
		}
		// The third timeout hides retry and leaves only the mail to support.
		view(R.id.smsfailure_retry_button).performClick();
		awaitErrorText(text(R.string.texts_0_third_sms_timeout_error));
		assertEquals(View.GONE, view(R.id.smsfailure_retry_button).getVisibility());
		view(R.id.smsfailure_send_mail_button).performClick();
		host.settle();

		// The last external intent wraps the mail in EXTRA_INTENT. Its body names the brand and
		// the SIM serial.
		Intent mail = host.externalIntents.get(host.externalIntents.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + data.getProperty("config.ui.support_email_address"), mail.getDataString());
		assertEquals(text(R.string.texts_0_last_sms_timeout_support_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Brand: basego\nSIM serial: " + SIM + "\n"));
		// There are three start requests in all, two of them for SMS timeouts; on failure the
		// message lists the SIM auth requests.
		assertEquals(requests(AUTH + "sim/").toString(), 3, requests("start reason=").size());
		assertEquals(2, requests("start reason=sms timeout").size());
	}

	@Test
	public void serverErrorsShowTheirMessagesReopenTheTermsAndLogOnAgain() throws Exception {
		launch(SIM);
		host.press(BUTTON_POSITIVE);
		// Terms version 2 on the server makes a page fail with the terms-required text. It is set
		// back to 1 at once so the next pages reach the failure rules.
		data.setProperty("config.version.terms_of_use_version", "2");
		assertEquals(data.getProperty("text.terms_required"), pageError("Book options"));
		data.setProperty("config.version.terms_of_use_version", "1");

		// Requests whose path contains /processes/ get status 500 and this text, which the page
		// shows unchanged.
		data.setProperty("fail.match", "/processes/");
		data.setProperty("fail.status", "500");
		data.setProperty("fail.text", "Down for maintenance");
		assertEquals("Down for maintenance", pageError("Book options"));
		// With the server stopped, the app shows its own connection error. The server is restarted
		// on the configured port before the next step.
		host.server.stop();
		assertEquals(text(R.string.texts_0_main_connectionerror), pageError("Book options"));
		host.server.start(SelfCareServer.configuredPort());
		// A 401 without text gives the app's authentication failure message and leaves no stored
		// server credentials.
		data.setProperty("fail.status", "401");
		data.remove("fail.text");
		assertEquals(text(R.string.texts_0_authentication_failed_network_error), pageError("Book options"));
		assertNull(((AndroidClientApp) host.app).getServerCredentials());

		// Clearing the match stops the injected failures. With terms version 2, the relaunch first
		// asks to accept the changed terms, then logs on again by SIM, once with reason
		// authentication failed.
		data.setProperty("fail.match", "");
		data.setProperty("config.version.terms_of_use_version", "2");
		host.relaunch(SIM);
		assertTrue(host.screen(), host.screen().startsWith(text(R.string.texts_0_terms_of_use_changed)));
		host.press(BUTTON_POSITIVE);
		assertTrue(host.screen(), host.top() instanceof TestableMainMenuActivity && host.screen().contains(MSISDN));
		assertEquals(1, requests("POST " + AUTH + "sim/" + SIM + "/start reason=authentication failed").size());
		assertEquals(1, requests("POST " + AUTH + "termsofuse/accept version=2&").size());
	}

	private void launchWithoutSignal() throws Exception {
		// A minimum strength of 5 together with the out-of-service state makes the login page show
		// the no-GSM error. The first startup dialog is accepted.
		data.setProperty("config.gsm.minimum_signal_strength", "5");
		host = new AppHost(data);
		host.setSimSerial(SIM);
		host.setServiceState(ServiceState.STATE_OUT_OF_SERVICE);
		host.launch();
		host.press(BUTTON_POSITIVE);
	}

	private void logOnByMsisdn(String msisdn, String captcha) {
		((EditText) view(R.id.msisdn)).setText(msisdn);
		((EditText) view(R.id.captcha_answer)).setText(captcha);
		// The MSISDN form is submitted with smsfailure_retry_button, the same button that retries
		// after an SMS timeout.
		view(R.id.smsfailure_retry_button).performClick();
		host.settle();
	}

	private void logOnByPassword(String user, String password, boolean stayLoggedIn) {
		((EditText) view(R.id.username)).setText(user);
		((EditText) view(R.id.password)).setText(password);
		if (stayLoggedIn) {
			// Clicked only when stayLoggedIn is requested, and before the login button.
			view(R.id.stay_logged_in_button).performClick();
		}
		view(R.id.login_button).performClick();
		host.settle();
	}

	/** Opens a page from the main menu by its button; the page's error message, after which the page closes. */
	private String pageError(String button) {
		// Searches the touchable views of the top window for a TextView whose text equals the
		// caption.
		for (View v : host.top().getWindow().getDecorView().getTouchables()) {
			if (v instanceof TextView && button.contentEquals(((TextView) v).getText())) {
				v.performClick();
				host.settle();
				// The page must open as a LinearSpaceActivity other than the main menu, and
				// confirming its error dialog must return to the main menu.
				assertTrue(host.top() instanceof LinearSpaceActivity && !(host.top() instanceof TestableMainMenuActivity));
				String message = dialogMessage();
				host.press(BUTTON_POSITIVE);
				assertTrue(host.top() instanceof TestableMainMenuActivity);
				return message;
			}
		}
		// Lists the screen when no view shows the caption.
		throw new AssertionError(button + " not in " + host.screen());
	}

	private void awaitErrorText(final String text) {
		// The retry replaces the login activity, so the wait is for a different LoginActivity
		// instance showing this text, with 20000 as the runUntil limit.
		final LoginActivity shown = (LoginActivity) host.top();
		assertTrue(text, host.runUntil(() -> host.top() != shown && host.top() instanceof LoginActivity
				&& text.equals(errorText()), 20000));
		host.settle();
	}

	private View view(int id) {
		return host.top().findViewById(id);
	}

	private String errorText() {
		return ((TextView) view(R.id.smsfailure_errortext)).getText().toString();
	}

	private String dialogMessage() {
		return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	private List<String> requests(String part) {
		// Substring match over the whole request log, kept in log order.
		return host.server.requests().stream().filter(r -> r.contains(part)).collect(Collectors.toList());
	}

	private String last() {
		// The newest request in the server log; List.get throws if the log is empty.
		List<String> all = host.server.requests();
		return all.get(all.size() - 1);
	}
}
