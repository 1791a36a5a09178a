/*
 * Drives client sign-in. It checks the current SIM against the stored SIM hash, binds to
 * LogonService, and then reuses a stored encrypted token, waits for a logon already pending in the
 * service, or starts a fresh authentication request that is handed to the service through an
 * Intent. The serviceConnection and logonService fields are the shared binding state: they are set
 * on bind or connect and cleared by unbindLogonService. Every finishing path (success, error,
 * cancel, destroy) unbinds before the LogonManagerCallback is told the outcome.
 */
package de.symetix.mappecc.client.android.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.UserProperty;
import de.symetix.mappecc.client.android.auth.AuthKey;
import de.symetix.mappecc.client.android.auth.DefaultLogonCallback;
import de.symetix.mappecc.client.android.auth.LogonCallback;
import de.symetix.mappecc.client.android.auth.LogonService;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.client.android.ecclogin.MsisdnServiceCallback;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.URIFactory;
import de.symetix.mappecc.contract.TokenRequestReason;
import de.symetix.mappecc.crypt.CryptUtils;
import de.symetix.mappecc.util.StringUtils;

import org.json.JSONObject;

public class LogonManager {
    /**
     * onLogonProcessInitiated reports that a logon is running or pending. onSuccess and onError
     * end the process, and both are called only after the service has been unbound.
     */
    public interface LogonManagerCallback {
        void onLogonProcessInitiated();

        void onSuccess();

        void onError(LogonErrorCode code, Object data, Throwable t);
    }

    private final AndroidClientApp app;
    private final Context context;
    private final LogonManagerCallback logonManagerCallback;
    private URIFactory uriFactory;
    private LogonService logonService;
    private ServiceConnection serviceConnection;
    /**
     * A single instance is created in the constructor. It is registered with the service on
     * connect and removed again on unbind, so the same object must be used for both.
     */
    private LogonCallback logonCallback;

    private static final String LOGTAG = LogonManager.class.getSimpleName();

    public LogonManager(AndroidClientApp app, Context context, LogonManagerCallback logonManagerCallback) {
        super();

        this.app = app;
        this.context = context;
        this.logonManagerCallback = logonManagerCallback;
        uriFactory = URIFactory.instance();
        logonCallback = new DefaultLogonCallback(this);
    }

    protected ConfigParams getConfigParams() {
        return app.getConfigParams();
    }

    /**
     * Binding is asynchronous, so the real work continues in onServiceConnected and then
     * onLogonServiceBound. A SIM change ends the process with SimChanged without binding at all.
     */
    public void startSimLogon(final String currentSim) {
        try {
            // check if current sim changed
            String currentSimHash = CryptUtils.buildHash(currentSim);
            String authSimHash = getConfigParams().getString(AuthKey.AUTHENTICATED_SIM_HASH);

            // An empty stored hash counts as unchanged, so the first run proceeds. If the stored
            // hash is of SIM A and currentSim is B, the hashes differ and the result is
            // SimChanged.
            boolean simChanged = (!StringUtils.isNullOrEmpty(authSimHash)) && !authSimHash.equals(currentSimHash);
            if (simChanged) {
                onError(LogonErrorCode.SimChanged, null);
            } else {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                        LogonService.LogonBinder binder = (LogonService.LogonBinder) serviceBinder;
                        logonService = binder.getService();
                        logonService.addListener(logonCallback);
                        // The pre-login user name is the raw SIM value with a "sim;" prefix. For
                        // serial 123 it becomes "sim;123".
                        logonService.setPreLoginHttpUsername("sim;" + currentSim);

                        onLogonServiceBound();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                    }

                };
                bindLogonService(serviceConnection);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Error while starting logon.", e);
            handleUnexpectedError(e);
        }
    }

    /**
     * There are three outcomes. A stored token that decrypts leads to success or TokenExpired.
     * With no token, a pending logon in the service is only reported. Otherwise a new
     * authentication starts.
     */
    private void onLogonServiceBound() {
        try {
            String encryptedToken = getConfigParams().getString(AuthKey.TOKEN);
            if (!StringUtils.isNullOrEmpty(encryptedToken)) {
                try {
                    // The decrypted value is not kept. The call only checks that the stored token
                    // still decrypts for the current HTTP user name, and a failure is treated as a
                    // SIM change.
                    getApp().decryptAuthenticationToken(getApp().getHttpUsername(), encryptedToken);
                } catch (Exception e) {
                    Log.e(LOGTAG, "Token couldn't be decrypted. This should have been detected earlier.", e);
                    onSimChanged();
                    return;
                }

                boolean isTokenExpired = isCurrentTokenExpired();
                if (isTokenExpired) {
                    onError(LogonErrorCode.TokenExpired);
                } else {
                    onLogonFinished();
                }
            } else {
                // A pending logon means a request is already running in the service, so no second
                // request is started.
                if(logonService.isLogonPending()) {
                    logonManagerCallback.onLogonProcessInitiated();
                } else {
                    onRestartAuthentication();
                }
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Error while starting logon.", e);
            handleUnexpectedError(e);
        }
    }

    private void onSimChanged() {
        onError(LogonErrorCode.SimChanged);
    }

    private void bindLogonService(ServiceConnection serviceConnection) {
        // Binding is skipped once a service instance is held, because logonService is assigned
        // only in onServiceConnected.
        if (logonService == null) {
            context.bindService(new Intent(context, LogonService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Log.e(LOGTAG, "LogonService already bound.");
        }
    }

    private void unbindLogonService() {
        // A second call does nothing, because serviceConnection is nulled here. The listener is
        // removed before unbinding so the service stops calling back into this manager.
        if (serviceConnection != null) {
            if (logonService != null) {
                logonService.removeListener(logonCallback);
            }
            context.unbindService(serviceConnection);
            serviceConnection = null;
            logonService = null;
        }
    }

    private void handleUnexpectedError(Throwable t) {
        onError(LogonErrorCode.Unknown, null, t);
    }

    public boolean isCurrentTokenExpired() {
        return isCurrentTokenExpired(app);
    }

    /**
     * The method returns true when the stored expiry is missing or not RFC 3339. It compares
     * against the ServerClock estimate and falls back to the device clock when no server time is
     * known. TOKEN_EXPIRED_AT_CLIENT is recorded only when server time was known, so a token
     * judged expired by the device clock alone sets no reason.
     */
    public static boolean isCurrentTokenExpired(AndroidClientApp app) {
        boolean isExpired = true;
        String authenticatedUntilStr = app.getConfigParams().getString(AuthKey.AUTHENTICATED_UNTIL);
        if (StringUtils.isNullOrEmpty(authenticatedUntilStr)) {
            Log.i(LOGTAG, "authenticated until unknown => token expired");
        } else {
            Time authenticatedUntilServerTime = new Time();

            try {
                authenticatedUntilServerTime.parse3339(authenticatedUntilStr);
            } catch (TimeFormatException e) {
                Log.e(LOGTAG, "Couldn't parse authenticated until.", e);

                // isExpired still holds its initial true here, so an unparseable expiry counts as
                // expired.
                return isExpired;
            }

            boolean foundServerTime = true;
            Time serverTime = app.getServerClock().getServerTime();
            if (serverTime == null) {
                serverTime = new Time();
                serverTime.setToNow();
                foundServerTime = false;
                Log.i(LOGTAG, "no server time known");
            }

            // after() is strict, so a current time equal to the expiry still counts as valid.
            isExpired = serverTime.after(authenticatedUntilServerTime);
            if (isExpired && foundServerTime) {
                Log.i(LOGTAG, "server time known and expired => setting reason token expired");
                app.getConfigParams().setTokenRequestReason(TokenRequestReason.TOKEN_EXPIRED_AT_CLIENT);
            }
            else {
                Log.i(LOGTAG, "not setting reason token expired");
            }
        }

        return isExpired;
    }

    /**
     * Starts a SIM-based authentication from scratch and reports it as initiated before any
     * request is made.
     */
    private void onRestartAuthentication() {
        try {
            logonManagerCallback.onLogonProcessInitiated();
            Log.i(LOGTAG, "Restarting logon.");
            getConfigParams().clearAuthenticationState();
            // The hash of the current SIM is written after the state is cleared, so the next
            // startSimLogon compares against the SIM used for this attempt.
            getConfigParams().setParameter(AuthKey.AUTHENTICATED_SIM_HASH, CryptUtils.buildHash(app.getSimSerialNo()));
            HttpTalkerTask.Request startAuthenticationRequest = uriFactory.getStartAuthenticationRequest(getConfigParams(), app.getSimSerialNo());
            startAuthenticationWithRequest(startAuthenticationRequest);
        } catch (Exception e) {
            Log.e(LOGTAG, "Error while restarting logon.", e);
            handleUnexpectedError(e);
        }
    }

    /**
     * The number is trimmed before use. MsisdnServiceCallback serves as the service connection in
     * place of the anonymous one used by startSimLogon.
     */
    public void startMsisdnServiceBinding(String number, int captcha) {
        number = number.trim();
        serviceConnection = new MsisdnServiceCallback(number, captcha, logonCallback, this);
        bindLogonService(serviceConnection);
    }

    /**
     * Unlike onRestartAuthentication, this path stores no SIM hash.
     */
    public void startMsisdnLogin(String number, int captcha) {
        try {
            logonManagerCallback.onLogonProcessInitiated();
            Log.i(LOGTAG, "starting msisdn logon.");
            getConfigParams().clearAuthenticationState();
            HttpTalkerTask.Request startAuthenticationRequest = uriFactory.getStartMsisdnAuthenticationRequest(getConfigParams(), number,
                    captcha);
            startAuthenticationWithRequest(startAuthenticationRequest);
        } catch (Exception e) {
            Log.e(LOGTAG, "Error while restarting logon.", e);
            handleUnexpectedError(e);
        }
    }

    private void startAuthenticationWithRequest(HttpTalkerTask.Request startAuthenticationRequest) {
        Intent intent = new Intent(context, LogonService.class);
        // The request travels to the service as the "request" extra, and startService has the
        // service execute it, independent of the binding.
        intent.putExtra("request", startAuthenticationRequest);
        context.startService(intent);
    }

    public void onLogonSuccessResponse(boolean termsAcceptanceRequired) {
        try {
            if (termsAcceptanceRequired) {
                // Clearing the stored terms-accepted value means the terms have to be accepted
                // again before use.
                getConfigParams().setParameter(UserProperty.TERMS_OF_USE_ACCEPTANCE_FINISHED, null);
            }

            onLogonFinished();
        } catch (Exception e) {
            Log.e(LOGTAG, "Error while processing logon response.", e);
            handleUnexpectedError(e);
        }
    }

    public void onLogonServiceError(LogonErrorCode code, Throwable t, Object data) {
        onError(code, data, t);
    }

    private void onLogonFinished() {
        unbindLogonService();
        logonManagerCallback.onSuccess();
    }

    public void cancelLogon() {
        onError(LogonErrorCode.UserCancel);
    }

    private void onError(LogonErrorCode code) {
        onError(code, null);
    }

    private void onError(LogonErrorCode code, JSONObject data) {
        onError(code, data, null);
    }

    /**
     * This is the single error exit: the service is unbound first, then the callback receives the
     * code, the optional data and the cause.
     */
    private void onError(LogonErrorCode code, Object data, Throwable t) {
        unbindLogonService();
        logonManagerCallback.onError(code, data, t);
    }

    /**
     * The owner must call this so that an open binding is released when it goes away.
     */
    public void onDestroy() {
        unbindLogonService();
    }

    protected AndroidClientApp getApp() {
        return app;
    }

    protected LogonManagerCallback getLogonManagerCallback() {
        return logonManagerCallback;
    }
}
