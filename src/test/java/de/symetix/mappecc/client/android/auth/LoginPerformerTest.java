/*
 * Feeds hand-built logon responses to LoginPerformer.onLogonResponse and checks what it stores:
 * the server credentials, the user name in ConfigParams, the MSISDN and the token expiry. Every
 * handler call is appended to results as a string, so each test can compare the whole sequence of
 * outcomes at once.
 */
package de.symetix.mappecc.client.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.client.android.helper.LogonErrorCode;
import de.symetix.mappecc.client.android.helper.LogonManager;
import de.symetix.mappecc.crypt.CryptUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.Credentials;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginPerformerTest {

	private final AndroidClientApp app = (AndroidClientApp) RuntimeEnvironment.getApplication();
	private final ConfigParams config = app.getConfigParams();
	private final List<String> results = new ArrayList<String>();
	/**
	 * Writes each callback as one line, either "success terms=…" or "errorCode httpCode message".
	 */
	private final LoginPerformer.LoginResultHandler handler = new LoginPerformer.LoginResultHandler() {
		@Override
		public void onLoginSuccess(boolean termsAreRequired) {
			results.add("success terms=" + termsAreRequired);
		}

		@Override
		public void onLoginError(LogonErrorCode errorCode, Throwable exception, int httpErrorCode, String message) {
			results.add(errorCode + " " + httpErrorCode + " " + message);
		}
	};

	@Test
	public void theLogonIsKeptUnderTheUserNameLaterRequestsAuthenticateWith() throws Exception {
		// Each case holds the logon user name, the name later requests authenticate with, and the
		// expected ECC user name, which also serves as the token suffix. A password logon
		// eup;alice is kept as eut;alice; SIM and MSISDN names are kept unchanged.
		String[][] cases = {{"eup;alice", "eut;alice", "alice"}, {"sim;894921000000000010", "sim;894921000000000010", ""},
				{"msisdn;491701234567", "msisdn;491701234567", ""}};
		for (String[] c : cases) {
			// stayLoggedIn is true and the terms flag false, so each run reports success
			// terms=false.
			new LoginPerformer().onLogonResponse(app, c[0], response("tok" + c[2], "false"), true, handler);
			Credentials credentials = app.getServerCredentials();
			assertEquals(c[1], credentials.getUserPrincipal().getName());
			assertEquals("tok" + c[2], credentials.getPassword());
			// c[1] is only the failure message; c[2] is the expected value.
			assertEquals(c[1], c[2], config.getEccUserName());
			// The MSISDN comes from the response and is the same in all three cases.
			assertEquals("491701234567", config.getString(de.symetix.mappecc.client.android.UserProperty.MSISDN));
		}
		assertEquals("[success terms=false, success terms=false, success terms=false]", results.toString());
	}

	@Test
	public void onlyStayingLoggedInKeepsTheTokenAndAnUnreadableResponseFails() throws Exception {
		// Without staying logged in no expiry is stored, so the token counts as expired at once;
		// the terms flag true reaches the handler.
		new LoginPerformer().onLogonResponse(app, "eup;alice", response("t1", "true"), false, handler);
		assertNull(config.getString(AuthKey.AUTHENTICATED_UNTIL));
		assertTrue(LogonManager.isCurrentTokenExpired(app));
		// Staying logged in stores validUntil, which lies in 2030, so the token is current.
		new LoginPerformer().onLogonResponse(app, "eup;alice", response("t2", "false"), true, handler);
		assertFalse(LogonManager.isCurrentTokenExpired(app));

		// A logonResponse without its fields makes the handler see errorCode Unknown, HTTP code 1
		// and a null message.
		new LoginPerformer().onLogonResponse(app, "eup;alice", new JSONObject("{\"logonResponse\":{}}"), true, handler);
		assertEquals("[success terms=true, success terms=false, Unknown 1 null]", results.toString());
	}

	@Test
	public void userNamesThatDifferAfterANonAsciiLetterKeepTheirTokensUnderDifferentKeys() {
		// Two user names differing only in the character after a non-ASCII letter must give
		// different keys.
		assertNotEquals(CryptUtils.createKey("eup;jürgen"), CryptUtils.createKey("eup;jürgex"));
	}

	/**
	 * Builds a logonResponse with the given token and terms flag, both as strings, with validUntil
	 * after now and a fixed MSISDN.
	 */
	private static JSONObject response(String token, String termsRequired) throws Exception {
		return new JSONObject().put("logonResponse", new JSONObject().put("authToken", token)
				.put("validUntil", "2030-01-01T00:00:00Z").put("msisdn", "491701234567")
				.put("termsOfUseAcceptanceRequired", termsRequired).put("now", "2026-01-01T12:00:00Z"));
	}
}
