/*
 * Runs an SMS-based authentication as a started, bindable Android service. A start intent carries
 * a serialized request. The service registers a high-priority SMS receiver, sends the request, and
 * learns an SMS parse regex, a decryption key and a deadline from the reply. Incoming SMS wait in
 * a queue until the key is known; then they are matched, decrypted and format-checked, and an
 * acceptable token drives a permanent login through LoginPerformer. Success, error and timeout all
 * pass through completeFinally before bound LogonCallback listeners are notified, and
 * latestProcessData marks which run counts.
 */
package de.symetix.mappecc.client.android.auth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.client.android.helper.AuthenticationSmsReceiver;
import de.symetix.mappecc.client.android.helper.DialogUtils;
import de.symetix.mappecc.client.android.helper.LogonErrorCode;
import de.symetix.mappecc.client.android.helper.ProtocolUtils;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;
import de.symetix.mappecc.contract.TokenRequestReason;
import de.symetix.mappecc.crypt.ByteEncoding;
import de.symetix.mappecc.crypt.CryptUtils;
import de.symetix.mappecc.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LogonService extends Service
{
	/**
	 * A decrypted token must consist only of letters, digits and the symbols + / = \ . , ; & ( ) *
	 * # - _ : and must not be empty.
	 */
	private static final String LOGON_TOKEN_PATTERN = "^[A-Za-z0-9\\+\\/\\=\\\\\\.\\,\\;\\&\\(\\)\\*\\#\\-\\_\\:]+$";
	/**
	 * Used as the user name of the permanent login when a token arrives; the value last set
	 * through setPreLoginHttpUsername applies.
	 */
	private String preLoginHttpUsername;

	private ProtocolUtils protocolUtils = ProtocolUtils.instance();
	private static final String LOGTAG = LogonService.class.getSimpleName();
	private final Binder binder = new LogonBinder();

	public class LogonBinder extends Binder
	{
		public LogonService getService()
		{
			return LogonService.this;
		}
	}

	/**
	 * State of one authentication run: its start id, its SMS receiver, a finished flag, the regex
	 * and key from the server reply, and any SMS that arrived before the key.
	 */
	private class AuthProcessData
	{
		private final int startId;
		private AuthenticationSmsReceiver authSmsReceiver;
		/**
		 * Set once a login starts or the run completes; only onSmsTimeout reads it.
		 */
		private boolean finished;
		private Pattern regexPattern;
		private String decryptKey;
		private final Queue<String> pendingSms = new LinkedList<String>();

		public AuthProcessData(int startId, AuthenticationSmsReceiver authSmsReceiver)
		{
			super();
			this.startId = startId;
			this.setAuthSmsReceiver(authSmsReceiver);
		}

		public int getStartId()
		{
			return startId;
		}

		public AuthenticationSmsReceiver getAuthSmsReceiver()
		{
			return authSmsReceiver;
		}

		public void setAuthSmsReceiver(AuthenticationSmsReceiver authSmsReceiver)
		{
			this.authSmsReceiver = authSmsReceiver;
		}

		public boolean isFinished()
		{
			return finished;
		}

		public void setFinished()
		{
			this.finished = true;
		}

		public Pattern getRegexPattern()
		{
			return regexPattern;
		}

		public void setRegexPattern(Pattern regexPattern)
		{
			this.regexPattern = regexPattern;
		}

		public String getDecryptKey()
		{
			return decryptKey;
		}

		public void setDecryptKey(String decryptKey)
		{
			this.decryptKey = decryptKey;
		}

		public Queue<String> getPendingSms()
		{
			return pendingSms;
		}
	}

	/**
	 * The run whose results count; it is null when no authentication is pending.
	 */
	private AuthProcessData latestProcessData = null;

	private List<LogonCallback> listeners = new ArrayList<LogonCallback>();

	private LoginPerformer loginPerformer = LoginPerformer.getInstance();

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

    public void addListener( LogonCallback callback )
	{
		listeners.add(callback);
	}

    public boolean removeListener( LogonCallback callback )
	{
		return listeners.remove(callback);
	}

	/**
	 * Reached only where the platform calls onStart directly, because onStartCommand below is
	 * overridden without calling super and so does not forward here.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		handleStartIntent(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		handleStartIntent(intent, startId);
		// After the process is killed, the service is not recreated unless start intents are
		// pending.
		return START_NOT_STICKY;
	}

	/**
	 * A start without extras or with an unreadable "request" extra is ignored. The service stops
	 * itself only when no run is in progress, so such a start cannot end a pending authentication.
	 */
	private void handleStartIntent(Intent intent, int startId)
	{
		if (intent == null || intent.getExtras() == null)
		{
			Log.w(LOGTAG, "LogonService started without intent or without extras: " + intent);
			if (latestProcessData == null)
				stopSelfResult(startId);
			return;
		}

		HttpTalkerTask.Request startAuthRequest;
		try
		{
			startAuthRequest = (HttpTalkerTask.Request) intent.getSerializableExtra("request");
		}
		catch (Exception e)
		{
			Log.w(LOGTAG, "LogonService couldn't get auth request.", e);
			if (latestProcessData == null)
				stopSelfResult(startId);
			return;
		}

		startAuthentication(startId, startAuthRequest);
	}

	/**
	 * A run already in progress is not cancelled but replaced as latestProcessData. Its later
	 * tokens are then rejected as stale, and its errors reach no listener.
	 */
	private void startAuthentication(int startId, HttpTalkerTask.Request startAuthRequest)
	{
		if (latestProcessData != null)
			Log.e(LOGTAG, "Ambiguous call to startWaitForSms");

		final AuthProcessData authProcessData = new AuthProcessData(startId, null);
		// Bound to the calling thread's looper, which for service starts is the main thread, so
		// SMS handling is posted there instead of running inside the receiver.
		final Handler handler = new Handler();
		final AuthenticationSmsReceiver authenticationSmsReceiver = new AuthenticationSmsReceiver(new AuthenticationSmsReceiver.Callback()
		{
			@Override
			public void onTokenReceived(BroadcastReceiver receiver, final String smsText)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						onSmsReceived(authProcessData, smsText);
					}
				});
			}
		});
		// The receiver is stored before registration so that completeFinally can unregister it
		// however the run ends.
		authProcessData.setAuthSmsReceiver(authenticationSmsReceiver);
		latestProcessData = authProcessData;

		final IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// The highest priority lets this receiver get the SMS broadcast before lower-priority
		// receivers do.
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(authenticationSmsReceiver, intentFilter);

		final TalkerTaskCallback startLogonCallback = new TalkerTaskCallback()
		{
			@Override
			public void onHttpResponse(Object responseObject)
			{
				JSONObject response = (JSONObject) responseObject;
				onStartAuthenticationResponse(authProcessData, response);
			}

			@Override
			public void onError(int errorCode, Object serverResponse)
			{
				JSONObject failureResponse = (JSONObject) serverResponse;
				protocolUtils.handleTalkerErrorAndGetMessage(getConfigParams(), errorCode, failureResponse);
				completeWithError(authProcessData, new RuntimeException("errorCode:" + errorCode));
			}
		};
		
		protocolUtils.executeRequest(startLogonCallback, null, getApp(), startAuthRequest);
	}

	/**
	 * The checks run in order. An unsuccessful reply gives Unknown. A non-empty errorMessage gives
	 * ServerRejectSimSerial, with the message passed as the response. An expired deadline clears
	 * stored authentication and gives TempTokenExpired. Only after these checks are the regex and
	 * key stored, the timeout scheduled and any queued SMS processed.
	 */
	private void onStartAuthenticationResponse(final AuthProcessData authProcessData, final JSONObject response)
	{
		try
		{
			JSONObject startAuthenticationResponse = response.getJSONObject("response");
			getApp().updateServerClockFromJson(startAuthenticationResponse);
			boolean isSuccess = DialogUtils.isSuccess(startAuthenticationResponse);
			if (!isSuccess)
			{
				completeWithError(authProcessData, LogonErrorCode.Unknown, startAuthenticationResponse);
				return;
			}

			if (startAuthenticationResponse.has("errorMessage"))
			{
				final String errorMessage = startAuthenticationResponse.getString("errorMessage");
				if (!StringUtils.isNullOrEmpty(errorMessage))
				{
					completeWithError(authProcessData, LogonErrorCode.ServerRejectSimSerial, errorMessage);
					return;
				}
			}

			final String validUntilStr = startAuthenticationResponse.getString("validUntil");
			// For example, a validUntil 90 s past the current server time gives 90000. A past or
			// unparsable time gives a negative value, while exactly 0 passes and times out at
			// once.
			long remainingTimeMillis = calculateRemainingTimeMillis(validUntilStr);
			if (remainingTimeMillis < 0)
			{
				getConfigParams().clearAuthenticationState();

				completeWithError(authProcessData, LogonErrorCode.TempTokenExpired, null);
				return;
			}

			final String parseRegex = startAuthenticationResponse.getString("smsParseRegex");
			String decryptKey = startAuthenticationResponse.getString("decryptKey");
			if (decryptKey == null)
			{
				Log.e(LOGTAG, "No decrypt key received.");
				completeWithError(authProcessData, LogonErrorCode.Unknown, null);
				return;
			}

			final Pattern pattern = Pattern.compile(parseRegex);

			authProcessData.setRegexPattern(pattern);
			authProcessData.setDecryptKey(decryptKey);

			// The deadline comes from the server clock but is scheduled on the uptime clock. The
			// runnable is never removed; onSmsTimeout ignores it once the run is finished.
			long timeoutUptime = SystemClock.uptimeMillis() + remainingTimeMillis;
			Handler handler = new Handler(getMainLooper());
			handler.postAtTime(new Runnable()
			{
				@Override
				public void run()
				{
					onSmsTimeout(authProcessData);
				}
			}, timeoutUptime);

			processSmsQueueIfDecryptKeyReceived(authProcessData);
		}
		catch (Exception e)
		{
			Log.e(LOGTAG, "Error while processing start authentication response.", e);
			completeWithError(authProcessData, e);
		}
	}

	/**
	 * A TimeFormatException from parse3339 yields -1, which the caller treats as expired.
	 */
	private long calculateRemainingTimeMillis(String validUntilStr)
	{
		long remainingTimeMillis = 0;
		try
		{
			Time validUntil = new Time();
			validUntil.parse3339(validUntilStr);
			remainingTimeMillis = validUntil.toMillis(false) - getApp().getServerClock().getServerTime().toMillis(false);
		}
		catch (TimeFormatException e)
		{
			Log.e(LOGTAG, "Error while calculating remaining time milliseconds", e);
			remainingTimeMillis = -1;
		}

		return remainingTimeMillis;
	}

	private void onSmsReceived(AuthProcessData authProcessData, String sms)
	{
		if (sms == null || "".equals(sms))
			return;

		authProcessData.getPendingSms().add(sms);

		processSmsQueueIfDecryptKeyReceived(authProcessData);
	}

	/**
	 * Does nothing until a decrypt key is stored; after that it drains the queue in arrival order.
	 */
	private void processSmsQueueIfDecryptKeyReceived(AuthProcessData authProcessData)
	{
		String decryptKey = authProcessData.getDecryptKey();
		if (decryptKey == null)
			return;

		while (authProcessData.getPendingSms().peek() != null)
		{
			String sms = authProcessData.getPendingSms().poll();
			processSingleSms(authProcessData, sms);
		}
	}

	private void processSingleSms(AuthProcessData authProcessData, String sms)
	{
		// The whole SMS must match and have a group; group 1 is the encrypted token. For example,
		// the regex "Code: (\S+)" on "Code: Xy9=" gives "Xy9=". Unrelated SMS are skipped.
		Matcher matcher = authProcessData.getRegexPattern().matcher(sms);
		if (!matcher.matches() || matcher.groupCount() < 1)
			return;

		String encryptedToken = matcher.group(1);
		onTempTokenReceived(authProcessData, encryptedToken);
	}

	/**
	 * Decryption failures and badly formed tokens are only logged, so the run keeps waiting for
	 * another SMS or the timeout. A token for a replaced run ends that run without notifying
	 * listeners.
	 */
	private void onTempTokenReceived(AuthProcessData authProcessData, String encryptedToken)
	{
		try
		{
			String tempToken;
			try
			{
				tempToken = CryptUtils.decrypt(authProcessData.getDecryptKey(), encryptedToken, ByteEncoding.Base64);
			}
			catch (CryptUtils.CryptoException e)
			{
				Log.w(LOGTAG, "Token " + encryptedToken + " couldn't be decrypted.", e);
				return;
			}

			if (!Pattern.matches(LOGON_TOKEN_PATTERN, tempToken))
			{
				Log.w(LOGTAG, "Token " + encryptedToken + " had could be decrypted but had an invalid format.");
				return;
			}

			if (latestProcessData != authProcessData)
			{
				Log.w(LOGTAG, "Token " + encryptedToken + " is stale.");
				completeWithError(authProcessData, LogonErrorCode.Unknown, null);
				return;
			}

			performPermanentLogin(authProcessData, getPreLoginHttpUsername(), tempToken);
		}
		catch (Exception e)
		{
			Log.e(LOGTAG, "Error while processing received token.", e);
			completeWithError(authProcessData, e);
		}
	}

	/**
	 * Marks the run finished first, so a timeout firing during the HTTP login is ignored. The
	 * token is sent as the password with stayLoggedIn true, so validUntil is required and stored.
	 * Login errors surface as Unknown.
	 */
	public void performPermanentLogin(final AuthProcessData authProcessData, final String userName, final String password)
	{
		authProcessData.setFinished();

		loginPerformer.performPermanentLogin(getApp(), userName, password, true, new LoginPerformer.LoginResultHandler()
		{
			@Override
			public void onLoginSuccess(boolean termsAreRequired)
			{
				completeWithSuccess(authProcessData, termsAreRequired);
			}

			@Override
			public void onLoginError(LogonErrorCode errorCode, Throwable exception, int httpTalkerTaskErrorCode, String customServerErrorMessage)
			{
				completeWithError(authProcessData, exception);
			}
		});
	}

	private void onSmsTimeout(final AuthProcessData authProcessData)
	{
		if (authProcessData.isFinished())
		{
			return;
		}

		authProcessData.setFinished();

		// The reason is recorded before the run fails with SmsTimeout.
		getConfigParams().setTokenRequestReason(TokenRequestReason.SMS_TIMEOUT);

		completeWithError(authProcessData, LogonErrorCode.SmsTimeout, null);
	}

	/**
	 * Runs on every completion path, and unregister failures are only logged. stopSelfResult stops
	 * the service only if this start id is the newest; if it returns false, latestProcessData
	 * stays set and isLogonPending stays true.
	 */
	private void completeFinally(AuthProcessData authProcessData)
	{
		authProcessData.setFinished();
		if (authProcessData.getAuthSmsReceiver() != null)
		{
			try
			{
				unregisterReceiver(authProcessData.getAuthSmsReceiver());
			}
			catch (Exception e)
			{
				Log.w(LOGTAG, "Couldn't unregister SMS receiver.", e);
			}
		}

		if (latestProcessData == authProcessData)
		{
			boolean stopReturned = stopSelfResult(latestProcessData.getStartId());
			if (!stopReturned)
			{
				Log.e(LOGTAG, "stopSelfResult failed. There seems to be a concurrency issue.");
			}
			else
			{
				latestProcessData = null;
			}
		}
	}

	private void completeWithError(final AuthProcessData authProcessData, Throwable exception)
	{
		completeWithError(authProcessData, LogonErrorCode.Unknown, null, exception);
	}

	private void completeWithError(final AuthProcessData authProcessData, LogonErrorCode logonErrorCode, Object response)
	{
		completeWithError(authProcessData, logonErrorCode, response, null);
	}
	
	private void completeWithError(final AuthProcessData authProcessData, LogonErrorCode logonErrorCode, Object response, Throwable throwable)
	{
		// Captured before completeFinally, which may null latestProcessData. Only the current run
		// clears stored authentication and notifies listeners, while a stale run is just cleaned
		// up.
		boolean isCurrent = authProcessData == latestProcessData;
		completeFinally(authProcessData);

		if (isCurrent)
		{
			getConfigParams().clearAuthenticationState();
			List<LogonCallback> listenersCopy = new ArrayList<LogonCallback>(listeners); //We use a copy of the list because onError might call removeListener
			for (LogonCallback l : listenersCopy)
			{
				l.onError(logonErrorCode, throwable, response);
			}
		}
	}

	/**
	 * Notifies listeners without the current-run check used on the error path, after resetting the
	 * token request reason to UNKNOWN.
	 */
	private void completeWithSuccess(final AuthProcessData authProcessData, boolean termsAreRequired)
	{
		completeFinally(authProcessData);

		getConfigParams().setTokenRequestReason(TokenRequestReason.UNKNOWN);

		List<LogonCallback> listenersCopy = new ArrayList<LogonCallback>(listeners); //We use a copy of the list because onLoginSuccess might call removeListener
		for (LogonCallback l : listenersCopy)
		{
			l.onLoginSuccess(termsAreRequired);
		}
	}

	private ConfigParams getConfigParams()
	{
		return getApp().getConfigParams();
	}

	protected AndroidClientApp getApp()
	{
		return (AndroidClientApp) getApplication();
	}

	/**
	 * True from a start until the current run completes and stopSelfResult succeeds.
	 */
	public boolean isLogonPending()
	{
		return latestProcessData != null;
	}

	public String getPreLoginHttpUsername()
	{
		return preLoginHttpUsername;
	}

	public void setPreLoginHttpUsername(String preLoginHttpUsername)
	{
		this.preLoginHttpUsername = preLoginHttpUsername;
	}

	public ProtocolUtils getProtocolUtils()
	{
		return protocolUtils;
	}

	public void setProtocolUtils(ProtocolUtils protocolUtils)
	{
		this.protocolUtils = protocolUtils;
	}

	public LoginPerformer getLoginPerformer()
	{
		return loginPerformer;
	}

	public void setLoginPerformer(LoginPerformer loginPerformer)
	{
		this.loginPerformer = loginPerformer;
	}
}
