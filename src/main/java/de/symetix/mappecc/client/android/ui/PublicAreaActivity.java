/*
 * Lays out the public area by requesting its page from the server with the current credentials and
 * rendering the response through the inherited LinearSpaceActivity callback; a failure while
 * building or starting the request shows the generic error instead.
 */
package de.symetix.mappecc.client.android.ui;

import android.util.Log;

import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.contract.TextProperty;

public class PublicAreaActivity extends LinearSpaceActivity {

    /**
     * The logging tag of this class.
     */
    private static final String LOGTAG = PublicAreaActivity.class
            .getSimpleName();

    @Override
    protected void startLayout() {
        try {
            HttpTalkerTask.Request request = this.getUriFactory()
                    .getPublicAreaRequest(this.getConfigParams());
            this.startHttpCommunication(
                    new LinearSpaceActivityCallback(), this.getCredentials(),
                    request);
            showLoadingProgress();
        } catch (Exception e) {
            Log.e(LOGTAG, "Error while layouting PublicAreaActivity", e);
            showError(TextProperty.GENERIC_ERROR, true);
        }
    }
}
