/*
 * Logon failure kinds, each with whether a retry is allowed and the text keys for its message
 * title and body. The two-argument constructor uses the generic logon message header as title;
 * UserCancel and ServerRejectSimSerial carry null keys, so callers showing messages must handle
 * null.
 */
package de.symetix.mappecc.client.android.helper;

import de.symetix.mappecc.contract.TextProperty;
import de.symetix.mappecc.resource.ResourceKey;

public enum LogonErrorCode {
	Unknown(false, TextProperty.LOGON_GENERIC_ERROR),
	SimChanged(true, TextProperty.LOGON_SIM_CHANGED_HEADER, TextProperty.LOGON_SIM_CHANGED),
	TokenExpired(true, TextProperty.LOGON_TOKEN_EXPIRED),
	TempTokenExpired(false, TextProperty.LOGON_TEMP_TOKEN_EXPIRED),
	SmsTimeout(false, TextProperty.LOGON_SMS_TIMEOUT), 
	UserCancel(false, null, null),
	ECCEmptyCredentials(true, TextProperty.EMPTYCREDENTIALS_TITLE, TextProperty.EMPTYCREDENTIALS_TEXT),
	ECCWrongCredentials(true, TextProperty.WRONGCREDENTIALS_TITLE, TextProperty.WRONGCREDENTIALS_TEXT),
	ServerRejectSimSerial(false, null, null);
	
	
	private final boolean retryAllowed;
	private final ResourceKey messageTitle;
	private final ResourceKey message;
	
	LogonErrorCode(final boolean retryAllowed, final ResourceKey messageTitle, final ResourceKey message) {
		this.retryAllowed = retryAllowed;
		this.messageTitle = messageTitle;
		this.message = message;
	}

	/**
	 * TokenExpired, for example, gets LOGON_MESSAGE_HEADER as title and LOGON_TOKEN_EXPIRED as
	 * message.
	 */
	LogonErrorCode(final boolean retryAllowed, final ResourceKey message) {
		this(retryAllowed, TextProperty.LOGON_MESSAGE_HEADER, message);
	}
	
	public boolean isRetryAllowed() {
		return retryAllowed;
	}

	public ResourceKey getMessageTitle() {
		return messageTitle;
	}

	public ResourceKey getMessage() {
		return message;
	}

	
	
	
}
