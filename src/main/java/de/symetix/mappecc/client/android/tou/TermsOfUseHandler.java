/*
 * Keeps the client's terms-of-use acceptance state in ConfigParams and sends a stored acceptance
 * to the server. acceptingTermsAgainIsNeeded reads the pending and finished flags, and the mark
 * methods write them. sendTermsOfUseAcceptance reads the accepted version and date, builds a
 * request through URIFactory and runs it through ProtocolUtils. It then reports the outcome to a
 * TermsOfUseResultHandler. One lazily created instance holds the three collaborators, which
 * package-private setters can replace.
 */
package de.symetix.mappecc.client.android.tou;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.UserProperty;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.client.android.helper.ProtocolUtils;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;
import de.symetix.mappecc.client.android.remote.URIFactory;

import org.json.JSONObject;

public class TermsOfUseHandler {

    private static TermsOfUseHandler INSTANCE;

    private URIFactory uriFactory = URIFactory.instance();
    private ProtocolUtils protocolUtils = ProtocolUtils.instance();
    private ConfigParams configParams = ConfigParams.instance();

    /**
     * Returns the one shared handler, creating it on the first call.
     */
    public static TermsOfUseHandler instance(){
        if(INSTANCE == null){
            INSTANCE = new TermsOfUseHandler();
        }
        return INSTANCE;
    }

    private TermsOfUseHandler(){
    }

    /**
     * Decision by the two flags: finished and pending resets both through the config setters and
     * returns true; only finished returns false; only pending returns false; neither returns true.
     * For example, a fresh install with no flags set gets true.
     */
    public boolean acceptingTermsAgainIsNeeded(){
        boolean result = true;
        boolean touPending = isTermsOfUseAcceptancePending();
        boolean touFinished = configParams.isTermsOfUseAcceptanceFinished();
        if(touFinished && touPending){
            // Terms of use need to be accepted again.
            configParams.setTermsOfUseNotFinished();
            configParams.setTermsOfUsePending();
        } else if(touFinished){
            result = false;
        } else if(touPending){
            result = false;
        }
        return result;
    }

    /**
     * Public entry to the same pending check used by acceptingTermsAgainIsNeeded.
     */
    public boolean termsOfUseAcceptancePending(){
        return isTermsOfUseAcceptancePending();
    }

    /**
     * The version and date must already be in ConfigParams, and the second request argument is
     * passed as null. The outcome goes to exactly one of the two handler methods.
     */
    public void sendTermsOfUseAcceptance(AndroidClientApp app, final TermsOfUseResultHandler termsOfUseResultHandler){
        String version = configParams.getString(UserProperty.TERMS_OF_USE_VERSION_ACCEPTED);
        String date = configParams.getString(UserProperty.TERMS_OF_USE_ACCEPTANCE_DATE);
        HttpTalkerTask.Request request = uriFactory.getAcceptTermsOfUseRequest(configParams, null, version, date);
        protocolUtils.executeRequest(new TalkerTaskCallback(){
            @Override
            public void onHttpResponse(final Object json) {
                // The response is cast to JSONObject. A body without a "result" object counts as
                // sent.
                JSONObject resultObj = ((JSONObject) json).optJSONObject("result");
                if(resultObj == null){
                    termsOfUseResultHandler.onTermsOfUseAcceptanceSent(true);
                } else {
                    String success = resultObj.optString("success");
                    // Boolean.parseBoolean is true only for "true" in any case, so a missing
                    // success field (optString gives "") or any other text reports false.
                    boolean accepted = Boolean.parseBoolean(success);
                    termsOfUseResultHandler.onTermsOfUseAcceptanceSent(accepted);
                }

            }

            @Override
            public void onError(final int errorType, final Object data) {
                // ProtocolUtils turns the error type and the error body into a user-facing
                // message.
                String message = protocolUtils.handleTalkerErrorAndGetMessage(configParams, errorType, (JSONObject) data);
                termsOfUseResultHandler.onTermsOfUseAcceptanceSendingFailed(message);
            }

        }, app.getServerCredentials(), app, request);
    }

    /**
     * Both flags are stored as the strings "true" and "false", so acceptingTermsAgainIsNeeded
     * afterwards sees finished but not pending.
     */
    public void markAcceptanceFinished(){
        configParams.setParameter(UserProperty.TERMS_OF_USE_ACCEPTANCE_FINISHED, Boolean.TRUE.toString());
        configParams.setParameter(UserProperty.TERMS_OF_USE_ACCEPTANCE_PENDING, Boolean.FALSE.toString());
    }

    public void markAcceptanceNotFinished(){
        // Only the finished flag is touched; the pending flag keeps its current value.
        configParams.setParameter(UserProperty.TERMS_OF_USE_ACCEPTANCE_FINISHED, null);
    }

    private boolean isTermsOfUseAcceptancePending(){
        return configParams.isTermsOfUseAcceptancePending();
    }

    /**
     * This setter and the two below let code in the same package swap the collaborators after
     * construction.
     */
    void setUriFactory(URIFactory uriFactory) {
        this.uriFactory = uriFactory;
    }

    void setProtocolUtils(ProtocolUtils protocolUtils) {
        this.protocolUtils = protocolUtils;
    }

    void setConfigParams(ConfigParams configParams) {
        this.configParams = configParams;
    }
}
