/*
 * Starts an MSISDN login once the logon service is bound: it registers the logon callback, sets
 * the pre-login HTTP username, then asks the LogonManager to start the login with the number and
 * captcha.
 */
package de.symetix.mappecc.client.android.ecclogin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import de.symetix.mappecc.client.android.auth.LogonCallback;
import de.symetix.mappecc.client.android.auth.LogonService;
import de.symetix.mappecc.client.android.helper.LogonManager;

public class MsisdnServiceCallback implements ServiceConnection {
	private LogonService logonService;
	private String msisdn;
	private int captcha;
	private LogonCallback logonCallback;
	private LogonManager logonManager;

	public MsisdnServiceCallback(final String msisdn, final int captcha, final LogonCallback logonCallback,
	                             LogonManager logonManager) {
		this.msisdn = msisdn;
		this.captcha = captcha;
		this.logonCallback = logonCallback;
		this.logonManager = logonManager;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Assumes the bound service returns a LogonService.LogonBinder; any other binder throws
		// ClassCastException.
		LogonService.LogonBinder serviceBinder = (LogonService.LogonBinder) service;
		logonService = serviceBinder.getService();
		// Registered before the login is started, so the callback is already attached when the
		// login begins.
		logonService.addListener(logonCallback);
		// The username is the literal prefix "msisdn;" plus the number, e.g. "12345" gives
		// "msisdn;12345".
		logonService.setPreLoginHttpUsername("msisdn;" + msisdn);
		logonManager.startMsisdnLogin(msisdn, captcha);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

	}
}
