/*
 * Receives a logon's outcome, either success or an error with cause and server response.
 */
package de.symetix.mappecc.client.android.auth;

import de.symetix.mappecc.client.android.helper.LogonErrorCode;

public interface LogonCallback
{
	/**
	 * The flag tells whether terms must still be accepted.
	 */
	public void onLoginSuccess(boolean termsAcceptanceRequired);
    public void onError(LogonErrorCode logonErrorCode, Throwable throwable, Object serverResponse);
}
