/*
 * Starts LogonService with its network call and its logon step replaced by recorders, then drives
 * it by hand. answerStart delivers the start answer with the SMS regex and key; receiveSms hands a
 * body to every registered SMS receiver. The lists logons and errors collect what the service did.
 * The tests vary the order in which codes and the start answer arrive.
 */
package de.symetix.mappecc.client.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.helper.AuthenticationSmsReceiver;
import de.symetix.mappecc.client.android.helper.LogonErrorCode;
import de.symetix.mappecc.client.android.helper.ProtocolUtils;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.auth.Credentials;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SMS rules of the SIM logon: a code SMS must match the start answer's regex entirely, and its
 * group 1 must decrypt (DESede, the answer's key, Base64) to a token of the allowed characters;
 * other SMS are ignored while the service waits.
 */
@RunWith(RobolectricTestRunner.class)
public class LogonServiceTest {

	/**
	 * Hex DESede key sent in the start answer; code() encrypts tokens under it for the service to
	 * decrypt.
	 */
	private static final String KEY = "0123456789abcdeffedcba98765432100011223344556677";
	/**
	 * Message template that matches the regex answerStart sends.
	 */
	private static final String SMS = "Your self-care code: %s";

	private final AndroidClientApp app = (AndroidClientApp) RuntimeEnvironment.getApplication();
	private final List<String> logons = new ArrayList<String>();
	private final List<LogonErrorCode> errors = new ArrayList<LogonErrorCode>();
	/**
	 * Callback captured by the fake executeRequest; answerStart delivers the start answer through
	 * it.
	 */
	private TalkerTaskCallback startAnswer;

	@Before
	public void startSimLogon() {
		LogonService service = Robolectric.buildService(LogonService.class).create().get();
		// The start request is captured, not sent, so the service waits until a test answers it.
		service.setProtocolUtils(new ProtocolUtils() {
			@Override
			public void executeRequest(TalkerTaskCallback callBack, Credentials credentials, AndroidClientApp app,
					HttpTalkerTask.Request request) {
				startAnswer = callBack;
			}
		});
		// Records user name and decrypted token as "name:token" instead of logging on.
		service.setLoginPerformer(new LoginPerformer() {
			@Override
			public void performPermanentLogin(AndroidClientApp app, String userName, String password,
					boolean stayLoggedIn, LoginResultHandler resultHandler) {
				logons.add(userName + ":" + password);
			}
		});
		service.addListener(new LogonCallback() {
			@Override
			public void onLoginSuccess(boolean termsAcceptanceRequired) {
			}

			@Override
			public void onError(LogonErrorCode logonErrorCode, Throwable throwable, Object serverResponse) {
				errors.add(logonErrorCode);
			}
		});
		// The user name that the accepted token is logged on with.
		service.setPreLoginHttpUsername("sim;894921000000000010");
		// The start command carries the request for the SIM start; the fake ProtocolUtils only
		// stores its callback.
		service.onStartCommand(new Intent().putExtra("request", new HttpTalkerTask.Request(
				URI.create("http://127.0.0.1/auth/sim/894921000000000010/start"), HttpTalkerTask.Method.Post,
				new HashMap<String, String>())), 0, 1);
	}

	private void receiveSms(String body) {
		// Calls every receiver registered for the SMS intent directly with the body. Idling the
		// main looper then runs the work the service queued.
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(AuthenticationSmsReceiver.INTENT))) {
			((AuthenticationSmsReceiver) receiver).getCallback().onTokenReceived(receiver, body);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answerStart() throws Exception {
		// The answer's validity runs 120000 ms, two minutes, from now, both times formatted as RFC
		// 3339 in UTC.
		Time now = new Time("UTC");
		now.setToNow();
		Time validUntil = new Time("UTC");
		validUntil.set(now.toMillis(false) + 120000);
		// The regex is anchored at both ends, so any text before or after the code fails the
		// match.
		startAnswer.onHttpResponse(new JSONObject().put("response", new JSONObject()
				.put("now", now.format3339(false)).put("validUntil", validUntil.format3339(false))
				.put("smsParseRegex", "^Your self-care code: ([A-Za-z0-9+/=]+)$").put("decryptKey", KEY)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Encrypts token with DESede/ECB/PKCS5Padding under the hex key and Base64-encodes it, the
	 * form group 1 of an SMS must have.
	 */
	private static String code(String key, String token) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "DESede"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void onlyACodeThatDecryptsToATokenLogsOnAndCodesBeforeTheKeyWait() throws Exception {
		// "is" instead of the colon, so the regex does not match.
		receiveSms("Your self-care code is " + code(KEY, "Other.Token"));
		// Encrypted under a reordered key, so decrypting with KEY does not yield the token.
		receiveSms(String.format(SMS, code("fedcba98765432100011223344556677" + "0123456789abcdef", "Forged.Token")));
		// Decrypts, but the space and ! are outside the allowed characters.
		receiveSms(String.format(SMS, code(KEY, "not a token!")));
		// The only valid code; a token may contain + and =.
		receiveSms(String.format(SMS, code(KEY, "Tmp+Token=1")));
		// Before the start answer no key is known, so nothing logs on yet.
		assertTrue(logons.isEmpty());

		// Once the key arrives the waiting codes are checked; only the valid one logs on, under
		// the pre-login user name, and no error is raised.
		answerStart();
		assertEquals("[sim;894921000000000010:Tmp+Token=1]", logons.toString());
		assertTrue(errors.toString(), errors.isEmpty());
	}

	@Test
	public void aCodeTooShortForBase64IsIgnoredLikeOtherCodesThatDoNotDecrypt() throws Exception {
		answerStart();
		// abc matches the regex but is too short for Base64; it must be skipped without an error.
		receiveSms(String.format(SMS, "abc"));
		receiveSms(String.format(SMS, code(KEY, "Tmp+Token=1")));

		assertTrue(errors.toString(), errors.isEmpty());
		// The later valid code still logs on, so the bad one did not end the wait.
		assertEquals("[sim;894921000000000010:Tmp+Token=1]", logons.toString());
	}
}
