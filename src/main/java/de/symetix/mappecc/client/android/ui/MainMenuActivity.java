/*
 * Runs the app's startup sequence before showing the initial menu. onCreate fetches the config
 * properties from the server, and ConfigPropCallback stores them and starts the rooted-device
 * check. That check leads to the minimum-version check, then the terms-of-use check, then logon,
 * which can use a stored token, a SIM logon after a GSM signal check, or a LoginActivity screen
 * whose result comes back through onActivityResult. The LogonManager is created lazily, shared by
 * these steps and destroyed after each success or error. startLayout does nothing until
 * startLayoutAfterStartupProcedures has set startupSuccessful.
 */
package de.symetix.mappecc.client.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.R;
import de.symetix.mappecc.client.android.UserProperty;
import de.symetix.mappecc.client.android.auth.AuthKey;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.client.android.ecclogin.GsmSignalChecker;
import de.symetix.mappecc.client.android.ecclogin.SignalCheckCallback;
import de.symetix.mappecc.client.android.helper.ActivitySpec;
import de.symetix.mappecc.client.android.helper.DialogUtils;
import de.symetix.mappecc.client.android.helper.LogonErrorCode;
import de.symetix.mappecc.client.android.helper.LogonManager;
import de.symetix.mappecc.client.android.helper.ProtocolUtils;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.URIFactory;
import de.symetix.mappecc.client.android.tou.TermsOfUseHandler;
import de.symetix.mappecc.client.android.tou.TermsOfUseResultHandler;
import de.symetix.mappecc.contract.TextProperty;
import de.symetix.mappecc.contract.UiProperty;
import de.symetix.mappecc.contract.UriProperty;
import de.symetix.mappecc.contract.VersionProperty;
import de.symetix.mappecc.util.StringUtils;
import de.symetix.mappecc.util.Version;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends LinearSpaceActivity implements SignalCheckCallback {

    private static final String logTag = "ui.MainMenuActivity";
    /**
     * Every login screen this activity opens is an instance of this class, with the "ECCLOGINVIEW"
     * extra choosing which view it shows.
     */
    private Class<? extends LoginActivity> loginActivityClass = LoginActivityWithPublicAreaLink.class;

    /**
     * Shared singletons; gsmSignalChecker and termsOfUseHandler can be swapped through the setters
     * at the end of the class.
     */
    private URIFactory uriFactory = URIFactory.instance();
    private ProtocolUtils protocolUtils = ProtocolUtils.instance();
    private TermsOfUseHandler termsOfUseHandler = TermsOfUseHandler.instance();
    private GsmSignalChecker gsmSignalChecker = GsmSignalChecker.instance();
    /**
     * Null until initializeLogonManager runs, and reset to null by destroyLogonManager, so later
     * steps must re-initialize it before use.
     */
    private LogonManager logonManager;

    /**
     * Set only by startLayoutAfterStartupProcedures; until then startLayout is a no-op.
     */
    private boolean startupSuccessful;

    /**
     * Receives the result of the signal check that startLogon starts for an expired token. With
     * signal, the SIM logon proceeds. Without it, the login screen opens in its no-signal view,
     * and its result arrives in onActivityResult.
     */
    @Override
    public void onSignalStrengthReceived(boolean hasSignalForTextMessages) {
        if (hasSignalForTextMessages) {
            startLogonProcessDependingOnSimAccessibility();
        } else {
            Intent intent = new Intent(getApplicationContext(),
                    loginActivityClass);
            intent.putExtra("ECCLOGINVIEW", LoginActivity.ECCLOGIN_VIEW_NO_GSM_SIGNAL);
            startActivityForResult(intent, LoginActivity.ECCLOGIN_ACTIVITY_CODE);
        }
    }

    /**
     * Blocks clients older than the server's oldest supported version. A missing or unparseable
     * server value means no check is made and startup goes straight on to terms of use.
     */
    private void proceedAfterRootDeviceCheck() {
        Version thisVersion = Version.parse(getVersionName());
        String serverVersionStr = getConfigParams().getString(VersionProperty.OLDEST_SUPPORTED_CLIENT_VERSION);
        Version serverVersion = null;
        if (serverVersionStr != null) {
            try {
                serverVersion = Version.parse(serverVersionStr);
            } catch (NumberFormatException e) {
                Log.e(logTag, "Couldn't parse oldest supported client version str: " + serverVersionStr + ". Ignoring...");
            }
        }

        // Example: if the app's version parses lower than the server's minimum, compareTo is
        // negative and the out-of-date dialog is shown. OK leads to onRedirectToUpdateSite, and
        // cancelling goes through the finishing listener built with 2.
        if (serverVersion != null && thisVersion.compareTo(serverVersion) < 0) {
            AlertDialog.Builder bldr = new AlertDialog.Builder(this);
            bldr.setTitle(getConfigParams().getString(TextProperty.VERSION_OUT_OF_DATE_TITLE));
            bldr.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onRedirectToUpdateSite();
                }
            });
            bldr.setOnCancelListener(DialogUtils.toOnCancelListener(getFinishOnClickDialogListener(2)));
            bldr.setMessage(DialogUtils.htmlToSpanned(getConfigParams().getString(TextProperty.VERSION_OUT_OF_DATE)));
            // Removes the loading progress left over from the config request so it does not sit
            // above the dialog.
            dismissProgress();
            bldr.setOnKeyListener(DialogUtils.getSearchDeactivationKeyListener());
            bldr.show();
        } else {
            checkTermsOfUseAndStartLogon(false);
        }
    }

    /**
     * called when user has accepted to be redirected to the update site
     */
    private void onRedirectToUpdateSite() {
        // Any failure to start the viewer, such as no app handling the URI, is only logged.
        try {
            Intent updateIntent = new Intent(Intent.ACTION_VIEW, getUpdateLink());
            startActivity(updateIntent);
        } catch (Exception e) {
            // no intent could be handled
            Log.e(logTag, "Couldn't redirect to update site.", e);
        }
        // Runs whether or not the redirect worked, so an outdated client never continues past this
        // dialog.
        finish();
    }

    /**
     * @return link to the current update site
     */
    private Uri getUpdateLink() {
        // Fills the two placeholders in the configured pattern. Example:
        // "{serverEndpoint}/app/{packageName}" with endpoint "srv" and package "a.b" becomes
        // "srv/app/a.b".
        String updateLinkPattern = getConfigParams().getString(VersionProperty.UPDATE_LINK);
        String updateLinkStr = updateLinkPattern
                .replace("{serverEndpoint}", getConfigParams().getString(UriProperty.SERVER_ENDPOINT))
                .replace("{packageName}",
                        getPackageName()
                );

        return Uri.parse(updateLinkStr);
    }

    private String getVersionName() {
        return getApp().getVersionName();
    }

    /**
     * Decides whether terms of use must be fetched before logon. force makes the check run even
     * when the server reports no terms version.
     */
    protected void checkTermsOfUseAndStartLogon(boolean force) {
        String currentVersion = getConfigParams().getString(VersionProperty.TERMS_OF_USE_VERSION);
        boolean doTermofuse;
        // With no current terms version and no force, acceptance counts as finished and any
        // pending flag is cleared, so onLogonSuccess has nothing to send.
        if (StringUtils.isNullOrEmpty(currentVersion) && !force) {
            doTermofuse = false;
            getConfigParams().setParameter(UserProperty.TERMS_OF_USE_ACCEPTANCE_PENDING, null);
            getConfigParams().setParameter(UserProperty.TERMS_OF_USE_ACCEPTANCE_FINISHED, Boolean.TRUE.toString());
        } else {
            String acceptedVersion = getConfigParams().getString(UserProperty.TERMS_OF_USE_VERSION_ACCEPTED);
            // A missing or different accepted version means a fetch is needed. Example: current
            // "3" with accepted "2" fetches, while current "3" with accepted "3" and pending set
            // goes to logon, where onLogonSuccess sends the pending acceptance.
            if (StringUtils.isNullOrEmpty(acceptedVersion) || !acceptedVersion.equals(currentVersion)) {
                doTermofuse = true;
            } else if (isTermsOfUseAcceptanceFinished() || isTermsOfUseAcceptancePending()) {
                doTermofuse = false;
            } else {
                // The same version was accepted but is neither finished nor pending, so the terms
                // are fetched again.
                doTermofuse = true;
            }
        }

        if (doTermofuse) {
            Log.v(logTag, "Terms of use Uri: " + uriFactory.getTermsofuseRequest(getConfigParams()));
            // The fetched terms are handled by TermsofuseCallback; when the user accepts them in
            // displayTermsofuse, startLogon continues the flow.
            startHttpCommunication(new TermsofuseCallback(true), null, uriFactory.getTermsofuseRequest(getConfigParams()));
        } else {
            startLogon();
        }
    }

    /**
     * Idempotent; an existing manager is kept. Every callback below does nothing once the activity
     * is finishing.
     */
    protected void initializeLogonManager() {
        if (logonManager == null) {
            logonManager = new LogonManager(getApp(), this, new LogonManager.LogonManagerCallback() {
                @Override
                public void onSuccess() {
                    if (!isFinishing()) {
                        onLogonSuccess();
                    }
                }

                @Override
                public void onError(LogonErrorCode errorCode, Object responseData, Throwable throwable) {
                    if (!isFinishing()) {
                        // clear terms of use and authentication state if sim-card has changed
                        switch (errorCode) {
                            case SimChanged:
                                clearTermsOfUseAcceptanceState();
                                getConfigParams().clearAuthenticationState();
                                break;
                            case TokenExpired:
                                getConfigParams().clearAuthenticationState();
                                break;
                        }

                        // The manager is dropped before routing the error, so any retry builds a
                        // fresh one through initializeLogonManager.
                        destroyLogonManager();
                        dismissProgress();

                        switch (errorCode) {
                            case ServerRejectSimSerial: {
                                // The type of responseData depends on the error code: a String
                                // message here, and a JSONObject action result in the default
                                // branch.
                                String message = (String) responseData;
                                startLoginActivity(message, LoginActivity.ECCLOGIN_VIEW_UNKNOWN_SIM);
                                break;
                            }
                            case SmsTimeout:
                                startLoginActivity(LoginActivity.ECCLOGIN_VIEW_SMS_TIMEOUT);
                                break;
                            default: {
                                JSONObject actionResult = (JSONObject) responseData;

                                if (actionResult != null) {
                                    handleActionResult(actionResult, true);
                                } else {
                                    // A retry reruns the whole terms-of-use check and logon, not
                                    // just the logon.
                                    if (errorCode.isRetryAllowed()) {
                                        showMessage(errorCode.getMessageTitle(), errorCode.getMessage(),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        showLoadingProgress();
                                                        checkTermsOfUseAndStartLogon(false);
                                                    }
                                                });
                                    } else {
                                        showError(errorCode.getMessageTitle(), errorCode.getMessage(),
                                                true);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onLogonProcessInitiated() {
                    if (!isFinishing()) {
                        // SMS_TIMEOUT must be present and numeric, or parseInt throws. It is
                        // divided by 60 and rounded for display; for example, 150 becomes 2.5,
                        // which rounds to 3.
                        int smsTimeout = Integer.parseInt(getConfigParams().getString(UiProperty.SMS_TIMEOUT));
                        smsTimeout = (int) Math.round(((double) smsTimeout) / 60);
                        String smsTimeoutString = String.format(getResources().getString(R.string.texts_0_logon_progress), Integer.toString(smsTimeout));
                        showProgress(null, TextProperty.LOGON_PROGRESS, smsTimeoutString, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The null check covers a cancel that arrives after the manager
                                // has already been destroyed.
                                if (logonManager != null) {
                                    logonManager.cancelLogon();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Reuses a valid token when possible. Otherwise it leads to a signal check, and from there to
     * a SIM logon or the login screen.
     */
    private void startLogon() {
        // initialize the login manager
        initializeLogonManager();

        // check if we need a new token
        boolean isTokenExpired = logonManager.isCurrentTokenExpired();
        // A token that has not expired but comes with no stored username is treated as broken: the
        // state is cleared and the token handled as expired.
        if (!isTokenExpired && getConfigParams().getString(AuthKey.USERNAME) == null) {
            // something went wrong at token retrieval
            getConfigParams().clearAuthenticationState();
            isTokenExpired = true;
        }
        if (isTokenExpired) {
            // The answer arrives in onSignalStrengthReceived.
            gsmSignalChecker.startSignalCheckForTextMessages(getApplicationContext(), this, getConfigParams());
        } else {
            // we have a token
            if (getConfigParams().isTokenFromSimLogon()) {
                // token stems from a SIM logon
                startLogonProcessDependingOnSimAccessibility();
            } else {
                // start the application as normal, after sending a pending terms acceptance
                onLogonSuccess();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routes on resultCode alone, without checking requestCode. Result codes not listed here
        // are ignored.
        switch (resultCode) {
            case LoginActivity.ECCLOGIN_RESULT_SUCCESS:
                // continue with the layout
                startLayoutAfterStartupProcedures();
                break;
            case LoginActivity.ECCLOGIN_RESULT_EXIT:
                // exit the application
                finish();
                break;
            case LoginActivity.ECCLOGIN_RESULT_ACCEPTING_TERMS_AGAIN_NECESSARY:
                // the terms of use must be accepted again
                checkTermsOfUseAndStartLogon(true);
                break;
            case LoginActivity.ECCLOGIN_RESULT_SIMLOGIN_RETRY:
                // restart logon
                startLogon();
                break;
            case LoginActivity.ECCLOGIN_RESULT_START_MSISDN_LOGON:
                // Needs a non-null Intent carrying the "MSISDN" string and "CAPTCHA" int extras
                // from the login screen.
                logonManager.startMsisdnServiceBinding(
                        data.getExtras().getString("MSISDN"),
                        data.getExtras().getInt("CAPTCHA"));
        }
    }

    /**
     * With these four keys cleared, checkTermsOfUseAndStartLogon finds no accepted version and
     * fetches the terms again.
     */
    private void clearTermsOfUseAcceptanceState() {
        ConfigParams configParams = getConfigParams();
        configParams.setParameter(UserProperty.TERMS_OF_USE_ACCEPTANCE_FINISHED, null);
        configParams.setParameter(UserProperty.TERMS_OF_USE_ACCEPTANCE_DATE, null);
        configParams.setParameter(UserProperty.TERMS_OF_USE_VERSION_ACCEPTED, null);
        configParams.setParameter(UserProperty.TERMS_OF_USE_ACCEPTANCE_PENDING, null);
    }

    /**
     * Shows the terms text with clickable links. Only when userMustAccept is set does the dialog
     * offer accept and decline.
     */
    @Override
    public void displayTermsofuse(String termsOfUse, final String termsVersion, boolean userMustAccept) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.termsofuse, (ViewGroup) findViewById(R.id.termsofuse));
        TextView termsText = (TextView) layout.findViewById(R.id.termsofuse);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(DialogUtils.htmlToSpanned(termsOfUse));

        String headline;
        String acceptedVersion = getConfigParams().getString(UserProperty.TERMS_OF_USE_VERSION_ACCEPTED);
        // The normal headline is used when nothing has been accepted yet or the same version was
        // accepted; a previously accepted different version gets the "changed" headline.
        if (StringUtils.isNullOrEmpty(acceptedVersion) || termsVersion.equals(acceptedVersion)) {
            headline = getConfigParams().getString(TextProperty.TERMS_OF_USE_HEADLINE);
        } else {
            headline = getConfigParams().getString(TextProperty.TERMS_OF_USE_CHANGED);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(headline);
        if (userMustAccept) {
            builder.setPositiveButton(getConfigParams().getString(TextProperty.TERMS_OF_USE_ACCEPT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // save the current termsofuse version
                    getConfigParams().setParameter(UserProperty.TERMS_OF_USE_VERSION_ACCEPTED, termsVersion);
                    // The acceptance is timestamped with server time formatted by format3339, not
                    // the device clock.
                    getConfigParams().setParameter(UserProperty.TERMS_OF_USE_ACCEPTANCE_DATE, getApp().getServerClock().getServerTime().format3339(false));
                    // Setting pending marks that the acceptance is only stored locally;
                    // onLogonSuccess sends it to the server after logon.
                    getConfigParams().setParameter(UserProperty.TERMS_OF_USE_ACCEPTANCE_PENDING, Boolean.TRUE.toString());

                    startLogon();
                }
            });

            // Declining, and cancelling through back, both use the finishing listener built with
            // 2.
            builder.setNegativeButton(getConfigParams().getString(TextProperty.TERMS_OF_USE_DECLINE), getFinishOnClickDialogListener(2));
            builder.setOnCancelListener(DialogUtils.toOnCancelListener(getFinishOnClickDialogListener(2)));
        } else {
            // In read-only mode, OK only closes the dialog and the startup flow is not advanced.
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.setOnKeyListener(DialogUtils.getSearchDeactivationKeyListener());

        AlertDialog alertDialog = builder.create();
        // Hides the progress from the terms request before the dialog appears.
        dismissProgress();
        alertDialog.show();

    }

    /**
     * Opens the login screen in the given view, with its result going to onActivityResult.
     */
    private void startLoginActivity(int viewType) {
        Intent intent = new Intent(getApplicationContext(),
                loginActivityClass);
        intent.putExtra("ECCLOGINVIEW", viewType);
        startActivityForResult(intent, LoginActivity.ECCLOGIN_ACTIVITY_CODE);
    }

    /**
     * Same as the one-argument form, but also passes the message to show as the "ERRORMESSAGE"
     * extra.
     */
    protected void startLoginActivity(String errorMessage, int viewType) {
        Intent intent = new Intent(getApplicationContext(),
                loginActivityClass);
        intent.putExtra("ECCLOGINVIEW", viewType);
        intent.putExtra("ERRORMESSAGE", errorMessage);
        startActivityForResult(intent, LoginActivity.ECCLOGIN_ACTIVITY_CODE);
    }

    /**
     * Runs after a valid token or a successful logon. A required re-acceptance of the terms
     * restarts the terms check. A pending local acceptance is sent first, and otherwise the layout
     * starts directly.
     */
    public void onLogonSuccess() {
        if (termsOfUseHandler.acceptingTermsAgainIsNeeded()) {
            // start the terms-of-use acceptance again
            checkTermsOfUseAndStartLogon(true);
        } else {
            // The manager is no longer needed once logon has succeeded.
            destroyLogonManager();

            if (termsOfUseHandler.termsOfUseAcceptancePending()) {
                // there was a local acceptance pending that must be sent to server
                termsOfUseHandler.sendTermsOfUseAcceptance(
                        getApp(),
                        new TermsOfUseResultHandler() {
                            @Override
                            public void onTermsOfUseAcceptanceSent(boolean serverSuccess) {
                                if (!isFinishing()) {
                                    if (serverSuccess) {
                                        onAcceptTermsOfUseSuccess();
                                    } else {
                                        // The server refused the acceptance, so the activity
                                        // finishes with result 2 instead of starting the layout.
                                        setResult(2);
                                        finish();
                                    }
                                }
                            }

                            @Override
                            public void onTermsOfUseAcceptanceSendingFailed(String message) {
                                if (!isFinishing()) {
                                    dismissProgress();
                                    // A failed send shows an error, with no retry offered here.
                                    showError(message, true);
                                }
                            }
                        }
                );
            } else {
                // just proceed
                startLayoutAfterStartupProcedures();
            }
        }
    }

    private void onAcceptTermsOfUseSuccess() {
        // Records that the acceptance reached the server before the menu is shown.
        termsOfUseHandler.markAcceptanceFinished();
        startLayoutAfterStartupProcedures();
    }

    private boolean isTermsOfUseAcceptanceFinished() {
        return getConfigParams().isTermsOfUseAcceptanceFinished();
    }

    private boolean isTermsOfUseAcceptancePending() {
        return getConfigParams().isTermsOfUseAcceptancePending();
    }

    /**
     * The only place that sets the startup flag, so a startLayout call from the base class before
     * this point has no effect.
     */
    private void startLayoutAfterStartupProcedures() {
        startupSuccessful = true;
        startLayout();
    }

    @Override
    protected void startLayout() {
        // only proceed if the startup procedures were successful
        if (startupSuccessful) {
            // An empty or missing initial-menu setting falls back to the "main" menu.
            String initialMenu = getConfigParams().getString(UiProperty.INITIAL_MENU);
            if (StringUtils.isNullOrEmpty(initialMenu)) {
                initialMenu = "main";
            }
            ActivitySpec activitySpec = new ActivitySpec(ActivitySpec.ActivityType.Menu, initialMenu, null, false, ActivitySpec.Action.View);
            setActivitySpec(activitySpec);

            AndroidClientApp app = (AndroidClientApp) getApplication();
            // The spec is pushed onto the application's support stack before the base class lays
            // out the menu.
            app.addToSupportStack(activitySpec);
            super.startLayout();
        }
    }

    private boolean checkWhetherDeviceIsRooted() {
        return getApp().checkWhetherDeviceIsRooted();
    }

    private boolean hasAlreadyAcceptedRootDeviceWarning() {
        return getApp().getDeviceRootedSince() != null;
    }

    /**
     * Keeps the first recorded rooted-since value; later acceptances do not overwrite it.
     */
    private void saveAcceptRootDeviceWarning() {
        if (!hasAlreadyAcceptedRootDeviceWarning()) {
            getApp().saveDeviceRootedSince();
        }
    }

    /**
     * Handles the server's rooted-device warning text. Both the success and the error path end in
     * displayRootedDeviceDialog, with the error path using the configured default text.
     */
    public class RootedDeviceWarningCallback extends BaseActivity.SimpleTalkerTaskCallbackImpl {

        /**
         * When true, the dialog offers no accept button, so the user can only leave.
         */
        private boolean rejectRootedDevices;

        public RootedDeviceWarningCallback(boolean rejectRootedDevices) {
            super(false);
            this.rejectRootedDevices = rejectRootedDevices;
        }

        private static final String logTag = "ui.RootedDeviceWarningCallback";

        @Override
        public void onError(int errorCode, Object object) {
            JSONObject json = (JSONObject) object;
            // The server's error message is only logged; the user sees the default warning
            // instead.
            String messageStr = protocolUtils.handleTalkerErrorAndGetMessage(getConfigParams(), errorCode, json);
            dismissProgress();
            Log.e(logTag, "ERROR: cant parse rooted-device-warning from server: '" + messageStr + "'");
            String rdwText = getConfigParams().getString(TextProperty.DEFAULT_ROOTED_DEVICE_WARNING);
            displayRootedDeviceDialog(rdwText, rejectRootedDevices);
        }

        @Override
        public void onHttpResponse(Object object) {
            if (!isFinishing()) {
                JSONObject json = (JSONObject) object;

                Log.v(logTag, json.toString());
                String rdwText;
                try {
                    // Expects a response shaped like {"data":{"text":...}}. Any JSON failure falls
                    // back to the configured default text.
                    rdwText = json.getJSONObject("data").getString("text");
                } catch (JSONException e) {
                    Log.e(logTag, "ERROR: cant parse rooted-device-warning from server.", e);
                    rdwText = getConfigParams().getString(TextProperty.DEFAULT_ROOTED_DEVICE_WARNING);
                }

                dismissProgress();

                displayRootedDeviceDialog(rdwText, rejectRootedDevices);
            }
        }

    }

    /**
     * Shows the rooted-device warning. Accepting records the acceptance and continues with the
     * version check; declining or cancelling finishes through the listener built with 2.
     */
    private void displayRootedDeviceDialog(String contents, boolean rejectRootedDevices) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.rooteddevicewarning, (ViewGroup) findViewById(R.id.rooteddevicewarning));
        TextView termsText = (TextView) layout.findViewById(R.id.rooteddevicewarning);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(DialogUtils.htmlToSpanned(contents));

        String headline = getConfigParams().getString(TextProperty.ROOTEDDEVICEWARNING_HEADLINE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(headline);
        // The accept button exists only when rooted devices are tolerated.
        if (!rejectRootedDevices) {
            builder.setPositiveButton(getConfigParams().getString(TextProperty.ROOTEDDEVICEWARNING_ACCEPT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAcceptRootDeviceWarning();
                    proceedAfterRootDeviceCheck();
                }
            });
        }
        builder.setNegativeButton(getConfigParams().getString(TextProperty.ROOTEDDEVICEWARNING_DECLINE), getFinishOnClickDialogListener(2));
        builder.setOnCancelListener(DialogUtils.toOnCancelListener(getFinishOnClickDialogListener(2)));
        builder.setOnKeyListener(DialogUtils.getSearchDeactivationKeyListener());

        AlertDialog alertDialog = builder.create();
        dismissProgress();
        alertDialog.show();
    }

    /**
     * Non-rooted devices, devices whose warning was already accepted, and setups with the warning
     * switched off all go straight on to the version check. Otherwise the warning is fetched from
     * the server.
     */
    protected void checkForRootedDevice() {
        if (!checkWhetherDeviceIsRooted()) {
            // check passes
            proceedAfterRootDeviceCheck();
        } else {
            if (hasAlreadyAcceptedRootDeviceWarning()) {
                proceedAfterRootDeviceCheck();
            } else {
                // the warning was not accepted yet so retrieve it from the server
                if (!shouldShowRootedDeviceWarning()) {
                    // don't display warning
                    proceedAfterRootDeviceCheck();
                } else {
                    // clear authentication state
                    getConfigParams().clearAuthenticationState();
                    startHttpCommunication(new RootedDeviceWarningCallback(rejectRootedDevices()), null, uriFactory.getRootedDeviceWarningRequest(getConfigParams()));
                }
            }
        }
    }

    protected boolean rejectRootedDevices() {
        // Only the exact string "true" enables this; null, "TRUE" or any other value counts as
        // false.
        String rejectRootedDevices = getConfigParams().getString(UiProperty.REJECT_ROOTED_DEVICES);
        return Boolean.TRUE.toString().equals(rejectRootedDevices);
    }

    protected boolean shouldShowRootedDeviceWarning() {
        // Uses the same exact "true" match as rejectRootedDevices.
        String showRdw = getConfigParams().getString(UiProperty.ROOTED_DEVICE_WARNING);
        return Boolean.TRUE.toString().equals(showRdw);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inMainMenu = true;

        // With no config parameters, none of the startup sequence can run; the dialog's OK button
        // finishes the activity.
        if (getConfigParams() == null) {
            showDatabaseError();
        } else {
            initializeLogonManager();
            // Starts the startup chain; every later step is triggered from its callback.
            loadConfigPropertiesFromServer();
        }
    }

    protected void loadConfigPropertiesFromServer() {
        // The stored config version goes along with the request.
        String currentConfigVersion = getConfigParams().getString(VersionProperty.CONFIG_VERSION);
        HttpTalkerTask.Request configParamsRequest = uriFactory.getConfigParamsRequest(getConfigParams(), currentConfigVersion);
        Log.v(logTag, "Config Uri: " + configParamsRequest);
        showLoadingProgress();
        startHttpCommunication(new ConfigPropCallback(), null, configParamsRequest);
    }

    /**
     * Continues startup once the config arrives: it updates the server clock, stores the
     * properties, then runs the rooted-device check.
     */
    private class ConfigPropCallback extends BaseActivity.SimpleTalkerTaskCallbackImpl {

        private static final String logTag = "ui.ConfigPropCallback";

        public ConfigPropCallback() {
            super(true);
        }

        @Override
        public void onHttpResponse(Object object) {
            if (!isFinishing()) {
                JSONObject json = (JSONObject) object;

                // update the server clock from the config part of the response
                JSONObject configJson = json.optJSONObject("conf");
                getApp().updateServerClockFromJson(configJson);

                // store the config properties
                if (!getConfigParams().setParameterJSON(json)) {
                    // parsing failed
                    Log.e(logTag, "ERROR: parsing json failed! ");
                    dismissProgress();
                    showError(TextProperty.MAIN_PARSE_ERROR, true);
                } else {
                    checkForRootedDevice();
                }
            }
        }
    }

    protected boolean simSerialReadable() {
        // A null or empty SIM serial counts as unreadable.
        String simSerialNo = getApp().getSimSerialNo();
        return !StringUtils.isNullOrEmpty(simSerialNo);
    }

    private void showDatabaseError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.fatal_database_error));
        builder.setTitle(getString(R.string.fatal_database_error_header));
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        builder.setOnKeyListener(DialogUtils.getSearchDeactivationKeyListener());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Gives the manager its onDestroy call and drops the reference before the activity goes
        // away.
        destroyLogonManager();

        super.onDestroy();
    }

    private void destroyLogonManager() {
        if (logonManager != null) {
            logonManager.onDestroy();
            logonManager = null;
        }
    }

    private void startLogonProcessDependingOnSimAccessibility() {
        // Without a readable SIM serial, the login screen opens in its SIM-not-readable view;
        // otherwise the SIM logon uses that serial.
        if (!simSerialReadable()) {
            startLoginActivity(LoginActivity.ECCLOGIN_VIEW_SIM_NOT_READABLE);
        } else {
            String currentSim = getApp().getSimSerialNo();
            logonManager.startSimLogon(currentSim);
        }
    }

    /**
     * These setters let another instance replace the singleton or the lazily created manager held
     * in the fields above.
     */
    void setGsmSignalChecker(GsmSignalChecker gsmSignalChecker) {
        this.gsmSignalChecker = gsmSignalChecker;
    }

    void setLogonManager(LogonManager logonManager) {
        this.logonManager = logonManager;
    }

    protected void setTermsOfUseHandler(TermsOfUseHandler termsOfUseHandler) {
        this.termsOfUseHandler = termsOfUseHandler;
    }

}
