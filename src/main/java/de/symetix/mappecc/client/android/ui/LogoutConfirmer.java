package de.symetix.mappecc.client.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.client.android.helper.ProtocolUtils;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;
import de.symetix.mappecc.client.android.remote.URIFactory;

/**
 * The user wants to logout, a server call with the logoff request is made.
 */
public class LogoutConfirmer implements DialogInterface.OnClickListener {
    /**
     * The logging tag of this class.
     */
    private static final String LOGTAG = LogoutConfirmer.class.getSimpleName();

    /**
     * The activity whose log out button was clicked.
     */
    private Activity activity;

    /**
     * The configparams object which hold application properties.
     */
    private ConfigParams configParams;

    /**
     * The global application object.
     */
    private AndroidClientApp androidClientApp;

    /**
     * Constructor with arguments.
     */
    public LogoutConfirmer(final Activity activity,
            final ConfigParams configParams,
            final AndroidClientApp androidClientApp) {
        this.activity = activity;
        this.configParams = configParams;
        this.androidClientApp = androidClientApp;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Only the positive button logs out. Any other button leaves the session untouched.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // The logoff request is built from configParams before clearAuthenticationState runs,
            // while that state is still present.
            callServerLogoff();

            configParams.clearAuthenticationState();

            // The result must be set before finish() so that it reaches the calling activity.
            activity.setResult(LoginActivity.ECCLOGIN_RESULT_EXIT);
            activity.finish();
            break;
        default:
            // do nothing:
            break;
        }
    }

    /**
     * Calls the server with the logoff command.
     */
    private void callServerLogoff() {
        // Any failure to build or start the request is only logged, so the local logout still
        // proceeds.
        try {
            HttpTalkerTask.Request request = URIFactory.instance()
                    .getLogoffRequest(configParams);
            ProtocolUtils.instance().executeRequest(new LogoutCallback(),
                    androidClientApp.getServerCredentials(), androidClientApp,
                    request);
        } catch (Exception e) {

            Log.e(LOGTAG, "ERROR: server call logoff failed! ", e);
        }
    }

    /**
     * The server call callback for logoff calls.
     */
    public class LogoutCallback extends TalkerTaskCallback {
        /**
         * Both outcomes are ignored. The local logout neither waits for nor depends on the server
         * answer.
         */
        @Override
        public void onHttpResponse(final Object json) {
        }

        @Override
        public void onError(final int errortype, final Object json) {
        }
    }
}
