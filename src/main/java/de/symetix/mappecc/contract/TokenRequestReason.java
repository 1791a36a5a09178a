/*
 * Reasons for a token request, each carrying a readable text that toString returns and fromString
 * maps back to the constant.
 */
package de.symetix.mappecc.contract;

/**
 * This enum is used to describe the reason a token was requested.
 * 
 */
public enum TokenRequestReason {
	INITAL_AUTHENTICATION("initial authentication"), TOKEN_EXPIRED_AT_CLIENT("token expired at client"), TOKEN_DECRYPTION_FAILED(
			"token decryption failed"), AUTHENTICATION_FAILED("authentication failed"), SMS_TIMEOUT("sms timeout"), UNKNOWN(
			"unknown");

	private String value;

	TokenRequestReason(String value) {
		this.value = value;
	}

	/**
	 * Matches the readable text, not the constant name: "sms timeout" gives SMS_TIMEOUT, while
	 * "SMS_TIMEOUT" or null gives null rather than UNKNOWN.
	 */
	public static TokenRequestReason fromString(String value) {
		for (TokenRequestReason reason : TokenRequestReason.values()) {
			if (reason.value.equals(value)) {
				return reason;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return this.value;
	}
}
