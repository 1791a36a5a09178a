/*
 * Checks how ProtocolUtils turns a talker error code into a user message, and what it changes in
 * the shared ConfigParams. The first test expects a server-sent data.text to win. Without that
 * text, at any level, each code maps to its own TextProperty string. The second test expects an
 * authentication failure to clear the logon and a forbidden answer to reopen the terms of use
 * acceptance.
 */
package de.symetix.mappecc.client.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.auth.AuthKey;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;
import de.symetix.mappecc.client.android.tou.TermsOfUseHandler;
import de.symetix.mappecc.contract.TextProperty;
import de.symetix.mappecc.contract.TokenRequestReason;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolUtilsTest {

	private final ConfigParams config = ((AndroidClientApp) RuntimeEnvironment.getApplication()).getConfigParams();
	private final ProtocolUtils utils = ProtocolUtils.instance();

	@Test
	public void theServersTextWinsElseEachErrorCodeShowsItsOwnMessage() throws Exception {
		// SERVER_ERROR with a text under data returns that text unchanged.
		assertEquals("Down until 3 am", utils.handleTalkerErrorAndGetMessage(config, TalkerTaskCallback.SERVER_ERROR,
				new JSONObject("{\"data\":{\"text\":\"Down until 3 am\"}}")));
		// Each row pairs an error code with the text property whose configured string is expected;
		// four codes share MAIN_CONNECTION_ERROR.
		Object[][] cases = {
				{TalkerTaskCallback.AUTHENTICATION_FAILED, TextProperty.AUTHENTICATION_FAILED_NETWORK_ERROR},
				{TalkerTaskCallback.FORBIDDEN, TextProperty.FORBIDDEN_NETWORK_ERROR},
				{TalkerTaskCallback.TEMPORARILY_UNAVAILABLE, TextProperty.TEMPORARILY_UNAVAILABLE_NETWORK_ERROR},
				{TalkerTaskCallback.NO_NETWORK, TextProperty.NO_NETWORK_ERROR},
				{TalkerTaskCallback.SSL_ERROR, TextProperty.SERVER_CERTIFICATE_ERROR},
				{TalkerTaskCallback.JSON_ERROR, TextProperty.MAIN_PARSE_ERROR},
				{TalkerTaskCallback.SERVER_ERROR, TextProperty.MAIN_CONNECTION_ERROR},
				{TalkerTaskCallback.NET_ERROR, TextProperty.MAIN_CONNECTION_ERROR},
				{TalkerTaskCallback.REQUEST_TIMEOUT, TextProperty.MAIN_CONNECTION_ERROR},
				{TalkerTaskCallback.HTTP_ERROR, TextProperty.MAIN_CONNECTION_ERROR}};
		for (Object[] c : cases) {
			// The expected text is read from the same config, so the test does not depend on the
			// wording.
			String expected = config.getString((TextProperty) c[1]);
			// Covers three ways to lack a server text: no JSON, no data object, and data without
			// text. Each one must fall back the same way.
			for (JSONObject noText : new JSONObject[] {null, new JSONObject("{}"), new JSONObject("{\"data\":{}}")}) {
				// The assertion message names the code and the JSON, so a failing case can be told
				// apart.
				assertEquals(c[0] + " " + noText, expected, utils.handleTalkerErrorAndGetMessage(config, (Integer) c[0], noText));
			}
		}
	}

	@Test
	public void unauthorizedDropsTheLogonAndForbiddenAsksForTheTermsAgain() {
		config.setParameter(AuthKey.USERNAME, "sim;894921000000000010");
		config.setParameter(AuthKey.TOKEN, "0123");
		config.setParameter(AuthKey.AUTHENTICATED_UNTIL, "2030-01-01T00:00:00Z");
		// AUTHENTICATION_FAILED clears user name, token and expiry, and records
		// AUTHENTICATION_FAILED as the reason for the next token request.
		utils.handleTalkerErrorAndGetMessage(config, TalkerTaskCallback.AUTHENTICATION_FAILED, null);
		assertNull(config.getString(AuthKey.USERNAME));
		assertNull(config.getString(AuthKey.TOKEN));
		assertNull(config.getString(AuthKey.AUTHENTICATED_UNTIL));
		assertEquals(TokenRequestReason.AUTHENTICATION_FAILED, config.getTokenRequestReason());

		TermsOfUseHandler terms = TermsOfUseHandler.instance();
		// Acceptance is marked finished first. After one FORBIDDEN, pending is set while finished
		// is still true, and the handler reports that accepting again is needed.
		terms.markAcceptanceFinished();
		utils.handleTalkerErrorAndGetMessage(config, TalkerTaskCallback.FORBIDDEN, null);
		assertTrue(config.isTermsOfUseAcceptanceFinished() && config.isTermsOfUseAcceptancePending());
		assertTrue(terms.acceptingTermsAgainIsNeeded());

		// A second FORBIDDEN also clears finished, leaving only pending set.
		utils.handleTalkerErrorAndGetMessage(config, TalkerTaskCallback.FORBIDDEN, null);
		assertFalse(config.isTermsOfUseAcceptanceFinished());
		assertTrue(config.isTermsOfUseAcceptancePending());
	}
}
