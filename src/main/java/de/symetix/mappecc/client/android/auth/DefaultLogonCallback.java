/*
 * Bridges LogonCallback to a LogonManager. Success and error notifications go unchanged to
 * onLogonSuccessResponse and onLogonServiceError, so an instance registered as a LogonService
 * listener routes each logon outcome to that manager.
 */
package de.symetix.mappecc.client.android.auth;

import de.symetix.mappecc.client.android.helper.LogonErrorCode;
import de.symetix.mappecc.client.android.helper.LogonManager;

public class DefaultLogonCallback implements LogonCallback
{
	private LogonManager logonManager;

	public DefaultLogonCallback(LogonManager logonManager)
	{
		this.logonManager = logonManager;
	}

	@Override
	public void onLoginSuccess(boolean termsAcceptanceRequired)
	{
		logonManager.onLogonSuccessResponse(termsAcceptanceRequired);
	}

	@Override
	public void onError(LogonErrorCode logonErrorCode, Throwable throwable, Object serverResponse)
	{
		logonManager.onLogonServiceError(logonErrorCode, throwable, serverResponse);
	}
}
