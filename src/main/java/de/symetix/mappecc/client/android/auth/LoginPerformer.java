/*
 * Sends the HTTP logon call and turns its JSON answer into stored authentication state.
 * performPermanentLogin sends the request and hands a parsed reply to onLogonResponse. That method
 * extracts the token, expiry, MSISDN and terms flag, writes them into the app's config parameters,
 * and only then reports to the LoginResultHandler. Transport and parse failures reach the same
 * handler as errors. One shared instance comes from getInstance, and package-private setters
 * replace its collaborators.
 */
package de.symetix.mappecc.client.android.auth;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.Log;
import de.symetix.mappecc.client.android.UserProperty;
import de.symetix.mappecc.client.android.helper.LogonErrorCode;
import de.symetix.mappecc.client.android.helper.ProtocolUtils;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;
import de.symetix.mappecc.client.android.remote.URIFactory;
import de.symetix.mappecc.client.android.tou.TermsOfUseHandler;
import de.symetix.mappecc.crypt.ByteEncoding;
import de.symetix.mappecc.crypt.CryptUtils;

import org.apache.http.auth.Credentials;
import org.json.JSONObject;

public class LoginPerformer
{
	private URIFactory uriFactory = URIFactory.instance();
	private ProtocolUtils protocolUtils = ProtocolUtils.instance();
	private Log log = Log.instance();
	private TermsOfUseHandler termsOfUseHandler = TermsOfUseHandler.instance();
	private static final String LOGTAG = "LoginPerformer";
	
	/**
	 * A password login name starting with "eup;" is stored with the "eut;" prefix once a token has
	 * been issued.
	 */
	public static final String HTTP_ECC_PASSWORD_USER_PREFIX = "eup;";
	public static final String HTTP_ECC_TOKEN_USER_PREFIX = "eut;";
	public static final String HTTP_SIM_USER_PREFIX = "sim;";
	public static final String HTTP_MSISDN_USER_PREFIX = "msisdn;";

	public interface LoginResultHandler
	{
		void onLoginSuccess(boolean termsAreRequired);

		void onLoginError(final LogonErrorCode errorCode, final Throwable exception, final int httpTalkerTaskErrorCode, final String customServerErrorMessage);
	}

	private static LoginPerformer INSTANCE;

	/**
	 * Creates the shared instance lazily on the first call and returns that same object
	 * afterwards.
	 */
	public static LoginPerformer getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new LoginPerformer();

		return INSTANCE;
	}
	
	public void performPermanentLogin(final AndroidClientApp app, final String userName, final String password, final boolean stayLoggedIn, final LoginResultHandler resultHandler)
	{
		HttpTalkerTask.Request logonRequest = uriFactory.getLogonRequest(app.getConfigParams(), app.getDeviceRootedSince());
		
		// With a null password no Credentials are built, and the request goes out with null
		// credentials.
		Credentials tempCredentials = null;
		if (password != null)
		{
			tempCredentials = protocolUtils.getCredentials(userName, password);
		}

		protocolUtils.executeRequest(new TalkerTaskCallback()
		{
			@Override
			public void onHttpResponse(Object responseObject)
			{
				JSONObject response = (JSONObject) responseObject;
				onLogonResponse(app, userName, response, stayLoggedIn, resultHandler);
			}

			@Override
			public void onError(int errorCode, Object serverResponse)
			{
				// Transport failures are reported as Unknown, along with the raw talker error code
				// and any server message for display.
				JSONObject failureResponse = (JSONObject) serverResponse;
				String customServerErrorMessage = protocolUtils.handleTalkerErrorAndGetMessage(app.getConfigParams(), errorCode, failureResponse);
				resultHandler.onLoginError(LogonErrorCode.Unknown, new RuntimeException("errorCode:" + errorCode), errorCode, customServerErrorMessage);
			}
		}, tempCredentials, app, logonRequest);
	}

	/**
	 * Reads authToken, msisdn and termsOfUseAcceptanceRequired from "logonResponse", and
	 * validUntil only when stayLoggedIn is set. A missing key makes getString throw, which ends in
	 * the catch as an Unknown error with UNKNOWN_ERROR.
	 */
	public void onLogonResponse(final AndroidClientApp app, final String username, JSONObject response, final boolean stayLoggedIn, final LoginResultHandler resultHandler)
	{
		try
		{
			JSONObject logonResponse = response.getJSONObject("logonResponse");
			app.updateServerClockFromJson(logonResponse);
			String authToken = logonResponse.getString("authToken");
			String validUntilStr = null;
			if (stayLoggedIn)
			{
				validUntilStr = logonResponse.getString("validUntil");
			}
			String msisdn = logonResponse.getString("msisdn");
			String termsAcceptanceRequiredStr = logonResponse.getString("termsOfUseAcceptanceRequired");
			// Only "true", in any letter case, gives true; any other text means no acceptance is
			// needed.
			boolean termsAcceptanceRequired = Boolean.parseBoolean(termsAcceptanceRequiredStr);

			// For example, "eup;alice" becomes "eut;alice", and other names stay unchanged. The
			// prefix has no regex metacharacters, so replaceFirst matches it literally.
			String actualUsername = username.startsWith(HTTP_ECC_PASSWORD_USER_PREFIX) ? username.replaceFirst(HTTP_ECC_PASSWORD_USER_PREFIX, HTTP_ECC_TOKEN_USER_PREFIX) : username;
			persistLogonResult(app, actualUsername, authToken, validUntilStr, msisdn);

			if (termsAcceptanceRequired)
				termsOfUseHandler.markAcceptanceNotFinished();
			resultHandler.onLoginSuccess(termsAcceptanceRequired);
		}
		catch (Exception e)
		{
			log.e(LOGTAG, "Error while processing logon response.", e);

			resultHandler.onLoginError(LogonErrorCode.Unknown, e, TalkerTaskCallback.UNKNOWN_ERROR, null);
		}
	}

	/**
	 * The token is encrypted with a key derived from the same user name stored beside it, so the
	 * two entries belong together. Expiry is written only when given.
	 */
	private void persistLogonResult(final AndroidClientApp app, String username, String authToken, String validUntilStr, String msisdn) throws CryptUtils.CryptoException
	{
		app.getConfigParams().setParameter(AuthKey.USERNAME, username);
		app.getConfigParams().setParameter(AuthKey.TOKEN, encrypt(username, authToken));
		
		if (validUntilStr != null)
			app.getConfigParams().setParameter(AuthKey.AUTHENTICATED_UNTIL, validUntilStr);
		
		app.getConfigParams().setParameter(UserProperty.MSISDN, msisdn);
	}

	/**
	 * Returns the ciphertext as hex. A CryptoException propagates to the catch in onLogonResponse.
	 */
	private String encrypt(String keyPhrase, String clearText) throws CryptUtils.CryptoException
	{
		return CryptUtils.encrypt(CryptUtils.createKey(keyPhrase), clearText, ByteEncoding.Hex);
	}

	void setProtocolUtils(ProtocolUtils protocolUtils)
	{
		this.protocolUtils = protocolUtils;
	}

	void setLog(Log log)
	{
		this.log = log;
	}

	void setTermsOfUseHandler(TermsOfUseHandler termsOfUseHandler)
	{
		this.termsOfUseHandler = termsOfUseHandler;
	}
}
