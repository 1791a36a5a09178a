/*
 * Turns an incoming SMS broadcast into callback calls: each PDU in the intent's "pdus" extra
 * becomes an SmsMessage whose body is passed to the callback as a token, with this receiver as
 * sender.
 */
package de.symetix.mappecc.client.android.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

public class AuthenticationSmsReceiver extends BroadcastReceiver {

	private static final String logTag = AuthenticationSmsReceiver.class.getSimpleName();
	/**
	 * Broadcast action for incoming SMS, for the intent filter that registers this receiver.
	 */
	public static final String INTENT = "android.provider.Telephony.SMS_RECEIVED";
	private final Callback callback;

	public interface Callback {
		public void onTokenReceived(BroadcastReceiver sender, String token);
	}

	public AuthenticationSmsReceiver(final Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.v(logTag, "Authentication SMS received!");
		SmsMessage[] messages = getSmsMessagesFromIntent(intent);
		if (messages != null) {
			for (SmsMessage smsMessage : messages) {
				String messageBody = smsMessage.getMessageBody();
				// Every body is delivered unfiltered, so a broadcast carrying several PDUs causes
				// several calls.
				callback.onTokenReceived(this, messageBody);
			}
		}
	}

	private SmsMessage[] getSmsMessagesFromIntent(final Intent intent) {
		Bundle bundle = intent.getExtras();
		SmsMessage[] messages = null;
		// Without extras the result stays null and onReceive does nothing; with extras, a "pdus"
		// array is expected.
		if (bundle != null) {
			Object[] pdus = (Object[]) bundle.get("pdus");
			messages = new SmsMessage[pdus.length];
			for (int i = 0; i < messages.length; i++) {
				messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			}
		}
		return messages;
	}

	public Callback getCallback() {
		return callback;
	}

}
