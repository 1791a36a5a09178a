/*
 * Turns talker error codes into changes of authentication and terms-of-use state in ConfigParams,
 * plus a user-facing message. It also builds HTTP credentials and runs requests on a fresh
 * HttpTalkerTask. The single instance is created lazily on the first call to instance(). A message
 * is taken from the server's error JSON first, then from the configured text for the error code.
 */
package de.symetix.mappecc.client.android.helper;

import android.util.Log;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;
import de.symetix.mappecc.contract.TextProperty;
import de.symetix.mappecc.contract.TokenRequestReason;
import de.symetix.mappecc.resource.ResourceKey;
import de.symetix.mappecc.util.StringUtils;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONObject;

public class ProtocolUtils {

    private final String logTag = ProtocolUtils.class.getSimpleName();

    private static ProtocolUtils INSTANCE;

    public static ProtocolUtils instance() {
        if (INSTANCE == null) {
            INSTANCE = new ProtocolUtils();
        }
        return INSTANCE;
    }

    /**
     * Only AUTHENTICATION_FAILED and FORBIDDEN change state; every other code just produces a
     * message.
     */
    public String handleTalkerErrorAndGetMessage(ConfigParams configParams,
            int errorCode, JSONObject json) {
        Log.e(logTag, "Communication error: " + errorCode);
        switch (errorCode) {
        case TalkerTaskCallback.AUTHENTICATION_FAILED:
            // The failure reason is recorded before the state is cleared, so the next token
            // request can report why it was needed.
            configParams
                    .setTokenRequestReason(TokenRequestReason.AUTHENTICATION_FAILED);
            // the token is not valid anymore
            configParams.clearAuthenticationState();
            break;
        case TalkerTaskCallback.FORBIDDEN:
            // FORBIDDEN moves the terms state forward. Terms that were not finished are marked not
            // finished, and terms that were finished are marked pending.
            if (!configParams.isTermsOfUseAcceptanceFinished()) {
                configParams.setTermsOfUseNotFinished();
            } else {
                configParams.setTermsOfUsePending();
            }

            break;
        }

        return getErrorMessage(configParams, errorCode, json);
    }

    private String getErrorMessage(ConfigParams configParams, int errorCode,
            JSONObject json) {
        // For json {"data":{"text":"Try later"}} the result is "Try later". A missing or empty
        // text falls back to the configured message for the code.
        String message = parseMessageFromJson(json);
        if (StringUtils.isNullOrEmpty(message)) {
            // no message: check, if there is a message in the params.
            ResourceKey messageKey = getErrorCodeMessageKey(errorCode);
            message = configParams
                    .getString(messageKey);
        }

        return message;
    }

    private String parseMessageFromJson(JSONObject json) {

        String message = null;
        if (json != null) {
            JSONObject dataJson = json.optJSONObject("data");
            if (dataJson != null) {
                // The null fallback makes a missing "text" return null instead of an empty string.
                message = dataJson.optString("text", null);
            } else {
                Log.w(logTag, "Couldn't parse message from error json.");
            }
        }
        return message;
    }

    private ResourceKey getErrorCodeMessageKey(int errorCode) {
        ResourceKey messageKey;
        switch (errorCode) {
        case TalkerTaskCallback.AUTHENTICATION_FAILED:
            messageKey = TextProperty.AUTHENTICATION_FAILED_NETWORK_ERROR;
            break;
        case TalkerTaskCallback.FORBIDDEN:
            messageKey = TextProperty.FORBIDDEN_NETWORK_ERROR;
            break;
        case TalkerTaskCallback.NO_NETWORK:
            messageKey = TextProperty.NO_NETWORK_ERROR;
            break;
        case TalkerTaskCallback.SSL_ERROR:
            messageKey = TextProperty.SERVER_CERTIFICATE_ERROR;
            break;
        case TalkerTaskCallback.TEMPORARILY_UNAVAILABLE:
            messageKey = TextProperty.TEMPORARILY_UNAVAILABLE_NETWORK_ERROR;
            break;
        case TalkerTaskCallback.JSON_ERROR:
            messageKey = TextProperty.MAIN_PARSE_ERROR;
            break;
        // Every code not listed here, including unknown ones, maps to the general connection error
        // text.
        default:
            messageKey = TextProperty.MAIN_CONNECTION_ERROR;
        }

        return messageKey;
    }

    /**
     * The token serves as the password for HTTP authentication under the given user name.
     */
    public Credentials getCredentials(String httpUserName, String token) {
        return new UsernamePasswordCredentials(httpUserName,
                token);
    }

    public void executeRequest(TalkerTaskCallback callBack,
            Credentials credentials, AndroidClientApp app, HttpTalkerTask.Request request) {
        // A new task is created for each call.
        HttpTalkerTask talkerTask = new HttpTalkerTask(callBack, credentials,
                app);
        talkerTask.execute(request);
    }

}
