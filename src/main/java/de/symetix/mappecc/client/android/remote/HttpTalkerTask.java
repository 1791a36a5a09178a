/*
 * Runs one HTTP GET or POST per task on a background thread and hands the outcome to a
 * TalkerTaskCallback on the UI thread. doInBackground builds the request from a Request and adds
 * the user agent, language, optional basic auth and Accept headers, plus any configured timeouts.
 * It then calls executeRequest repeatedly, up to the configured number of attempts, for as long as
 * the result asks for a retry. executeRequest either passes a 200 response to the ResponseProducer
 * registered for the callback's Accept type or parses the body as JSON, and it maps failures to
 * TalkerTaskCallback codes in a ResponseContainer. onPostExecute calls onError when that container
 * has an error code and onHttpResponse otherwise.
 */
package de.symetix.mappecc.client.android.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.contract.NetworkProperty;
import net.iharder.Base64;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.Credentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask (background thread) for allowing to talk to the backend servers
 * 
 * 
 */
public class HttpTalkerTask extends AsyncTask<HttpTalkerTask.Request, Void, HttpTalkerTask.ResponseContainer> {
    public enum Method {
        Get, Post
    }

    /**
     * Describes one request; doInBackground takes exactly one. Being Serializable, it serializes
     * only if the parameters map implementation does too.
     */
    public static class Request implements Serializable {
        private static final long serialVersionUID = 1L;
        private final URI uri;
        private final Method method;
        private final Map<String, String> parameters;

        public Request(final URI uri, final Method method, final Map<String, String> parameters) {
            this.uri = uri;
            this.method = method;
            this.parameters = parameters;
        }

        public URI getUri() {
            return this.uri;
        }

        public Method getMethod() {
            return this.method;
        }

        public Map<String, String> getParameters() {
            return this.parameters;
        }

        @Override
        public String toString() {
            return "Request [uri=" + this.uri + ", method=" + this.method + ", parameters=" + this.parameters + "]";
        }
    }

    /**
     * Result of one attempt: object is the parsed JSON, a producer's result, or null. A null
     * errorCode means success, and shouldRetry tells the loop in doInBackground whether to try
     * again.
     */
    public static class ResponseContainer {
        private final Object object;
        private final Integer errorCode;
        private final boolean shouldRetry;

        public ResponseContainer(final Object object, final Integer errorCode, final boolean shouldRetry) {
            this.object = object;
            this.errorCode = errorCode;
            this.shouldRetry = shouldRetry;
        }

        public Object getObject() {
            return this.object;
        }

        public Integer getErrorCode() {
            return this.errorCode;
        }

        public boolean isShouldRetry() {
            return this.shouldRetry;
        }
    }

    private static final String logTag = "remote.HttpHelperTask";

    private final TalkerTaskCallback callBack;
    private final Credentials credentials;
    private final AndroidClientApp app;
    private final String userAgent;

    /**
     * Producers are keyed by exact MIME string and looked up with callBack.accepts(); the default
     * "application/json" has no entry, so such callbacks take the JSON path.
     */
    private Map<String, ResponseProducer> responseProducers;

    public HttpTalkerTask(final TalkerTaskCallback callBack, final Credentials credentials, final AndroidClientApp app) {
        this.callBack = callBack;
        this.credentials = credentials;
        this.app = app;

        this.userAgent = getUserAgent(app);

        responseProducers = new HashMap<String, ResponseProducer>();
        responseProducers.put("application/pdf", new ResourceResponseProducer(app.getApplicationContext()));
        responseProducers.put("image/png", new ImageResponseProducer());
    }

    /**
     * Produces "mAppECC <package> <versionName>(<manufacturer> <model>; <device>; <display>;
     * Android <release> <incremental>; sdk <level>)", with no space before the parenthesis.
     */
    private static String getUserAgent(final AndroidClientApp app) {
        return "mAppECC " + app.getPackageName() + " " + app.getVersionName() + "(" + Build.MANUFACTURER + " "
                + Build.MODEL + "; " + Build.DEVICE + "; " + Build.DISPLAY + "; Android " + Build.VERSION.RELEASE + " "
                + Build.VERSION.INCREMENTAL + "; sdk " + Build.VERSION.SDK_INT + ")";
    }

    private ConfigParams getConfigParams() {
        return this.app.getConfigParams();
    }

    @Override
    protected ResponseContainer doInBackground(final Request... requests) {
        // AsyncTask passes the execute() arguments here, so calling execute with zero or several
        // requests fails with IllegalStateException on the worker thread.
        if (requests == null || requests.length != 1) {
            throw new IllegalStateException();
        }
        final Request requestSpec = requests[0];

        final DefaultHttpClient httpClient = new DefaultHttpClient();

        final HttpUriRequest request = buildRequest(requestSpec);
        request.setHeader("User-Agent", this.userAgent);

        // Locale.toString gives forms such as "de_DE", which becomes "de-DE" with the hyphen used
        // in language tags.
        request.setHeader("accept-language", Locale.getDefault().toString().replace("_", "-"));

        // Timeouts are set only when configured; a missing value leaves the client's default in
        // place.
        final Integer socketTimeout = getConfigParams().getInteger(NetworkProperty.SOCKET_TIMEOUT_MS);
        if (socketTimeout != null) {
            request.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout);
        }

        final Integer connectionTimeout = getConfigParams().getInteger(NetworkProperty.CONNECTION_TIMEOUT_MS);
        if (connectionTimeout != null) {
            request.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTimeout);
        }

        request.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);

        // NOF_ATTEMPTS must be configured, since its value is unboxed to int here; RETRY_DELAY_MS
        // is unboxed only when a retry sleeps.
        final int nofAttempts = getConfigParams().getInteger(NetworkProperty.NOF_ATTEMPTS);
        final Integer retryDelayMs = getConfigParams().getInteger(NetworkProperty.RETRY_DELAY_MS);

        // Builds the Basic header by hand as Base64 of "user:password"; getBytes() uses the
        // platform default charset.
        if (this.credentials != null) {
            final String credentialsStr = this.credentials.getUserPrincipal().getName() + ":"
                    + this.credentials.getPassword();
            request.setHeader("Authorization", "Basic " + Base64.encodeBytes(credentialsStr.getBytes()));
        }

        // The same accepts() value later selects a ResponseProducer in executeRequest.
        request.setHeader("Accept", this.callBack.accepts());

        int attemptCnt = 0;

        // With NOF_ATTEMPTS 3 and repeated socket timeouts, attempts 1 and 2 each sleep
        // RETRY_DELAY_MS and attempt 3 returns its NET_ERROR result. A value of 0 or 1 gives
        // exactly one attempt, and results that do not ask for a retry return at once.
        while (true) {
            final ResponseContainer responseContainer = executeRequest(httpClient, request);
            ++attemptCnt;

            if (!responseContainer.isShouldRetry() || attemptCnt >= nofAttempts) {
                return responseContainer;
            }

            // An interrupt is swallowed, and the loop goes on to the next attempt.
            try {
                Thread.sleep(retryDelayMs);
            } catch (final InterruptedException e) {
                // Do nothing
            }
        }
    }

    /**
     * Converts the java.net.URI to an android.net.Uri so that GET parameters can be appended with
     * Uri.Builder.
     */
    private HttpUriRequest buildRequest(final Request requestSpec) {
        final Uri uri = Uri.parse(requestSpec.uri.toString());

        final HttpUriRequest request;
        switch (requestSpec.getMethod()) {
            case Get:
                request = buildGetRequest(uri, requestSpec.getParameters());
                break;
            case Post:
                request = buildPostRequest(uri, requestSpec.getParameters());
                break;
            default:
                throw new IllegalStateException();
        }
        return request;
    }

    /**
     * Parameters go into a form-encoded body, and a null map gives an empty body. An encoding
     * exception is rethrown unchecked and propagates out of doInBackground rather than through
     * executeRequest.
     */
    private HttpUriRequest buildPostRequest(final Uri uri, final Map<String, String> parameters) {
        final HttpPost res = new HttpPost(uri.toString());
        final List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        if (parameters != null) {
            for (final Map.Entry<String, String> par : parameters.entrySet()) {
                paramList.add(new BasicNameValuePair(par.getKey(), par.getValue()));
            }
        }

        final UrlEncodedFormEntity entity;
        try {
            entity = new UrlEncodedFormEntity(paramList);
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        res.setEntity(entity);

        return res;
    }

    /**
     * Parameters are appended as query parameters after any query already in the URI; a null map
     * leaves the URI unchanged.
     */
    private HttpUriRequest buildGetRequest(Uri uri, final Map<String, String> parameters) {
        if (parameters != null) {
            final Uri.Builder b = uri.buildUpon();
            for (final Map.Entry<String, String> par : parameters.entrySet()) {
                b.appendQueryParameter(par.getKey(), par.getValue());
            }
            uri = b.build();
        }

        return new HttpGet(uri.toString());
    }

    private ResponseContainer executeRequest(final HttpClient httpClient, final HttpUriRequest request) {
        JSONObject json = null;
        Integer errorCode = null;
        boolean shouldRetry = false;
        try {
            Log.v(logTag, "Talking to uri '" + request.getURI() + "'");

            final HttpResponse httpResponse = httpClient.execute(request, app.getHttpContext());

            final int statusCode = httpResponse.getStatusLine().getStatusCode();
            Log.v(logTag, "Response status: " + statusCode);

            // Only an exact 200 uses a producer; other statuses below 300 fall through to JSON
            // parsing. An IOException from a producer is caught below and retried like any other
            // I/O failure.
            if (statusCode == 200 && responseProducers.containsKey(callBack.accepts())) {
                return responseProducers.get(callBack.accepts()).produceResponse(httpResponse);
            }

            // The body is parsed before the status check, so an error response's JSON is kept in
            // json and reaches onError together with the mapped code. For example, a 403 with a
            // JSON body returns that object with FORBIDDEN.
            JSONException jsonException = null;
            try {
                json = parseJson(httpResponse);
            } catch (final JSONException e) {
                jsonException = e;
            }

            if (statusCode >= 300) {
                throw new HttpResponseException(statusCode, httpResponse.getStatusLine().getReasonPhrase());
            }

            // A status below 300 with a body that does not parse yields JSON_ERROR with a null
            // object and no retry.
            if (jsonException != null) {
                Log.e(logTag, "ERROR: JSONEException: " + jsonException.getMessage(), jsonException);
                errorCode = TalkerTaskCallback.JSON_ERROR;
            }
        } catch (final HttpResponseException e) {
            Log.e(logTag, "ERROR: ClientProtocollException: " + e.getMessage(), e);
            // HTTP status errors are never retried. 503 maps to TEMPORARILY_UNAVAILABLE, the other
            // listed 5xx codes map to SERVER_ERROR, and unlisted codes such as 404 map to
            // HTTP_ERROR.
            switch (e.getStatusCode()) {
                case 401:
                    errorCode = TalkerTaskCallback.AUTHENTICATION_FAILED;
                    Log.i("auth", e.getMessage());
                    break;
                case 403:
                    errorCode = TalkerTaskCallback.FORBIDDEN;
                    break;
                case 408:
                    errorCode = TalkerTaskCallback.REQUEST_TIMEOUT;
                    break;
                case 500:
                case 501:
                case 502:
                case 504:
                case 505:
                    errorCode = TalkerTaskCallback.SERVER_ERROR;
                    break;
                case 503:
                    errorCode = TalkerTaskCallback.TEMPORARILY_UNAVAILABLE;
                    break;
                default:
                    errorCode = TalkerTaskCallback.HTTP_ERROR;
                    break;
            }
        } catch (final SocketTimeoutException e) {
            // SocketTimeoutException and SSLException are IOException subclasses, so these catches
            // must stay before the IOException catch to keep their own codes.
            Log.e(logTag, "ERROR: SocketTimeOutException: " + e.getMessage(), e);
            errorCode = TalkerTaskCallback.NET_ERROR;
            shouldRetry = true;
        } catch (final SSLException e) {
            Log.e(logTag, "ERROR: SSLException: " + e.getMessage(), e);
            errorCode = TalkerTaskCallback.SSL_ERROR;
            shouldRetry = true;
        } catch (final IOException e) {
            Log.e(logTag, "ERROR: IOException: " + e.getMessage(), e);
            // Tells a device with no connected active network (NO_NETWORK) apart from a failing
            // connection (NET_ERROR); both are retried.
            if (isNetworkConnected()) {
                errorCode = TalkerTaskCallback.NET_ERROR;
            } else {
                errorCode = TalkerTaskCallback.NO_NETWORK;
            }
            shouldRetry = true;
        } catch (final Exception e) {
            // Any other exception gives UNKNOWN_ERROR and is not retried.
            Log.e(logTag, "SEVERE ERRROR: ", e);
            errorCode = TalkerTaskCallback.UNKNOWN_ERROR;
        }

        return new ResponseContainer(json, errorCode, shouldRetry);
    }

    /**
     * Reads the whole entity into a string, which consumes it; the JSONObject constructor throws
     * JSONException for anything other than a JSON object.
     */
    private JSONObject parseJson(final HttpResponse response) throws IOException, JSONException {
        final String jsonStr = EntityUtils.toString(response.getEntity());
        return new JSONObject(jsonStr);
    }

    private boolean isNetworkConnected() {
        final ConnectivityManager cm = (ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // disconnected.
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    protected void onPostExecute(final ResponseContainer result) {
        // Runs on the UI thread. With an error, the object may still hold a parsed error body, or
        // it may be null.
        if (result.getErrorCode() != null) {
            this.callBack.onError(result.getErrorCode(), result.getObject());
        }
        else {
            this.callBack.onHttpResponse(result.getObject());
        }
    }

}
