/*
 * Opens a link supplied by the server in another app. onStart reads the activity spec from the
 * starting intent. onRefresh, once authentication is verified, sends a menu request built from
 * that spec and shows a loading indicator. The inner callback expects JSON, opens the "url" of the
 * "serverlink" object with ACTION_VIEW and closes the screen; on HTTP errors it replaces the
 * progress with an error message.
 */
package de.symetix.mappecc.client.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import de.symetix.mappecc.client.android.helper.ActivitySpec;
import de.symetix.mappecc.client.android.helper.ProtocolUtils;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;
import de.symetix.mappecc.client.android.remote.URIFactory;
import de.symetix.mappecc.contract.TextProperty;

import org.json.JSONObject;

public class ServerLinkActivity extends BaseActivity {

    private static final String LOGTAG = ResourceActivity.class.getSimpleName();

    private URIFactory uriFactory = URIFactory.instance();
    private ProtocolUtils protocolUtils = ProtocolUtils.instance();

    /**
     * Set in onStart and read in onRefresh to build the request; it stays null until onStart has
     * run.
     */
    private ActivitySpec activitySpec;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        activitySpec = extractBundleActivitySpec(getIntent());
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        try {
            // When this check returns false, nothing is sent and no progress is shown.
            if (verifyAuthenticated(true)) {
                HttpTalkerTask.Request request = uriFactory.getMenuRequest(getConfigParams(), activitySpec);
                startHttpCommunication(new ServerLinkActivityCallback(this), getCredentials(), request);
                showLoadingProgress();
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Couldn't refresh.", e);
            // Any exception while building or starting the request ends in the generic error text
            // instead of propagating.
            showError(TextProperty.GENERIC_ERROR, true);
        }
    }

    private class ServerLinkActivityCallback extends TalkerTaskCallback {

        private ServerLinkActivity context;

        public ServerLinkActivityCallback(ServerLinkActivity context) {
            this.context = context;
        }

        @Override
        public void onHttpResponse(Object object) {
            try {
                // Relies on accepts() asking for JSON; any other object type fails the cast and
                // lands in the catch below.
                JSONObject json = (JSONObject) object;

                // The response must hold a "serverlink" object with a "url" string. A missing
                // member or a non-JSON response is only logged; nothing is opened and the screen closes.
                String serverlink = ((JSONObject) json.get("serverlink")).getString("url");
                Intent intentServerLink = new Intent(Intent.ACTION_VIEW, Uri.parse(serverlink));
                ServerLinkActivity.this.startActivity(intentServerLink);
                // This screen has no content of its own: it closes (and its progress with it) once the link is open.
                ServerLinkActivity.this.finish();
            }
            catch (Exception e) {
                Log.e(LOGTAG, "Could't parse HTTP Response", e);
                ServerLinkActivity.this.finish();
            }
        }

        @Override
        public void onError(int errorCode, Object object) {
            // An error that arrives after the screen has started closing is dropped, so no dialog
            // is shown on a finishing activity.
            if (!ServerLinkActivity.this.isFinishing()) {
                final String messageStr = protocolUtils.handleTalkerErrorAndGetMessage(ServerLinkActivity.this.getConfigParams(), errorCode, null);
                // The loading indicator shown by onRefresh is dismissed before the error text is
                // displayed.
                ServerLinkActivity.this.dismissProgress();
                ServerLinkActivity.this.showError(messageStr, true);
            }
        }

        /**
         * @return accepted type used for http connection
         */
        @Override
        public String accepts() {
            return "application/json;charset=utf-8";
        }
    }

}
