/*
 * Decides once, asynchronously, whether the GSM signal is good enough for text messages and
 * reports it to a SignalCheckCallback. It first listens for the service state; when the phone is
 * in service, it switches the same listener to signal-strength updates and compares the reading
 * with the configured minimum. A missing minimum, a failure to start, or a one-second timeout all
 * report true. The timeout and both listener paths check and set a shared flag, so only the first
 * of them reaches the callback. The Handler is created on the calling thread, so that thread needs
 * a Looper.
 */
package de.symetix.mappecc.client.android.ecclogin;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.contract.GsmProperty;

public class GsmSignalChecker {
	/**
	 * getGsmSignalStrength reports 99 when the strength is unknown; such readings count as enough
	 * signal.
	 */
	private static final int NOT_KNOWN_OR_NOT_DETECTABLE = 99;
	/**
	 * Created lazily by instance(); each check keeps its state in locals, not in the object.
	 */
	private static GsmSignalChecker INSTANCE;
	private final static String LOG_TAG = GsmSignalChecker.class.getSimpleName();

	private GsmSignalChecker() {
	}

	public static GsmSignalChecker instance() {
		if (INSTANCE == null) {
			INSTANCE = new GsmSignalChecker();
		}
		return INSTANCE;
	}

	public void startSignalCheckForTextMessages(final Context context, final SignalCheckCallback signalCheckCallback,
	                                            final ConfigParams configParams) {
		// A one-element array, because the anonymous classes can only capture effectively final
		// locals but must flip this flag.
		final boolean[] wasCallbackCalledHolder = new boolean[] {false};
		try {
			String minimumSignalStrengthStr = configParams.getString(GsmProperty.MINIMUM_SIGNAL_STRENGTH);
			if(minimumSignalStrengthStr == null) {
				Log.w(LOG_TAG, "GSM minimum signal strength not set. Omitting signal check, assuming signal OK.");
				signalCheckCallback.onSignalStrengthReceived(true);
				return;
			}
			// A non-numeric value throws NumberFormatException, which the catch below turns into a
			// true result.
			final int minimumSignalStrength = Integer.parseInt(minimumSignalStrengthStr);
			final Handler handler = new Handler();
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			final PhoneStateListener listener = new PhoneStateListener() {
				@Override
				public void onServiceStateChanged(final ServiceState serviceState) {
					super.onServiceStateChanged(serviceState);
					// Unregistering here means only the first service-state event is handled.
					telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);  // stop receiving updates
					final PhoneStateListener stateListener = this;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (serviceState.getState() != ServiceState.STATE_IN_SERVICE) {
								if (!wasCallbackCalledHolder[0]) {
									wasCallbackCalledHolder[0] = true;
									signalCheckCallback.onSignalStrengthReceived(false);
								}
							} else {
								// Re-registers the same listener for signal strengths, starting
								// the second phase; the flag stays false until a reading arrives
								// or the timeout fires.
								telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS); // now check the signal strength
							}
						}
					});
				}

				@Override
				public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
					super.onSignalStrengthsChanged(signalStrength);
					telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);  // stop receiving updates
					handler.post(new Runnable() {
						@Override
						public void run() {
							final int currentSignalStrength = signalStrength.getGsmSignalStrength();
							// With a minimum of 10, a reading of 8 gives false and 12 gives true.
							boolean hasSignalForTextMessages = currentSignalStrength >= minimumSignalStrength;
							Log.i("GsmSignalChecker", "Current signal strength: " + currentSignalStrength + " Min signal strength: " + minimumSignalStrength);
							if (currentSignalStrength == NOT_KNOWN_OR_NOT_DETECTABLE) {
								hasSignalForTextMessages = true;
							}
							if (!wasCallbackCalledHolder[0]) {
								wasCallbackCalledHolder[0] = true;
								signalCheckCallback.onSignalStrengthReceived(hasSignalForTextMessages);
							}
						}
					});
				}
			};
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE);
			
			// Runs on the same Handler as the listener results, so they never race; if no result
			// came within 1000 ms, it stops listening and reports true.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!wasCallbackCalledHolder[0]) {
						wasCallbackCalledHolder[0] = true;
						Log.e(LOG_TAG, "GSM state timeout.");
						telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
						signalCheckCallback.onSignalStrengthReceived(true); // no false positive
					}
				}
			}, 1000);
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Couldn't start signal check.", e);
			wasCallbackCalledHolder[0] = true;
			signalCheckCallback.onSignalStrengthReceived(true); // no false positive
		}
	}
}
