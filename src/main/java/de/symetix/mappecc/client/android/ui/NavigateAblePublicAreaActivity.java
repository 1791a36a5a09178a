/*
 * Lays out a navigable public area by asking the server for a menu page, with no credentials. The
 * menu reference key is the registration key, or the password-forgotten key when the starting
 * intent asks for it. The intent's SMS capability flag is passed to the server as a string
 * parameter. The inherited LinearSpaceActivity callback handles the response, and any failure
 * while building the request shows the generic error.
 */
package de.symetix.mappecc.client.android.ui;

import android.util.Log;

import de.symetix.mappecc.client.android.helper.ActivitySpec;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.contract.TextProperty;
import de.symetix.mappecc.contract.UiProperty;

import java.util.HashMap;

public class NavigateAblePublicAreaActivity extends LinearSpaceActivity {

    /**
     * The same key is read from the intent extras in startLayout.
     */
    public static final String PUBLIC_AREA_ISPASSWORDFORGOTTEN_KEY = "isPasswordForgotten";

    /**
     * The logging tag of this class.
     */
    private static final String LOGTAG = NavigateAblePublicAreaActivity.class
            .getSimpleName();

    @Override
    protected void startLayout() {
        try {
            // getBoolean gives false for an absent key; if the intent carries no extras at all,
            // getExtras() returns null, this throws, and the catch shows the generic error.
            boolean smsCapable = getIntent().getExtras().getBoolean("isSmsCapable");
            boolean isPasswordForgotten = getIntent().getExtras().getBoolean("isPasswordForgotten");
            String refKey = getConfigParams().getString(
                    UiProperty.ECC_REGISTRATION_REFKEY);
            if(isPasswordForgotten) {
                refKey = getConfigParams().getString(
                UiProperty.ECC_PASSWORDFORGOTTEN_REFKEY);
            }
            
            activitySpec = new ActivitySpec(ActivitySpec.ActivityType.Menu,
                    refKey, null, false, ActivitySpec.Action.View, true);
            // The spec is built with null parameters, so a map is created before the flag is
            // stored; for example, true is stored as the string "true".
            if (activitySpec.getParameters() == null) {
                activitySpec.setParameters(new HashMap<String, String>());
            }
            activitySpec.getParameters().put("isSmsCapable",
                    Boolean.toString(smsCapable));
            activitySpec.setPublicArea(true);

            HttpTalkerTask.Request request = this.getUriFactory()
                    .getNavigateAblePublicAreaRequest(this.getConfigParams(),
                            this.activitySpec);
            this.startHttpCommunication(
                    new LinearSpaceActivityCallback(), null, request);
            showLoadingProgress();
        } catch (Exception e) {
            Log.e(LOGTAG, "Error while layouting navigateable public area", e);
            showError(TextProperty.GENERIC_ERROR, true);
        }
    }
}
