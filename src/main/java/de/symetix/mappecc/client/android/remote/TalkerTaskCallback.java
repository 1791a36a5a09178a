package de.symetix.mappecc.client.android.remote;

public abstract class TalkerTaskCallback {

    /**
     * HttpTalkerTask signals success with a null error code. It never uses OK.
     */
    public final static int OK = 0; // Everything ok
    public final static int UNKNOWN_ERROR = 1; // When in doubt
    public final static int NET_ERROR = 2; // Network error
    public final static int JSON_ERROR = 3; // Error while parsing JSON
    public final static int HTTP_ERROR = 4; // General HTTP error
    public final static int SSL_ERROR = 5; // SSL error
    public final static int NO_NETWORK = 6; // Client is not connected to the net
    /**
     * From here on, each code equals the HTTP status it comes from. Unmapped statuses become
     * HTTP_ERROR.
     */
    public final static int AUTHENTICATION_FAILED = 401;
    public final static int FORBIDDEN = 403;
    public final static int REQUEST_TIMEOUT = 408;
    public final static int SERVER_ERROR = 500;
    public final static int TEMPORARILY_UNAVAILABLE = 503;

    public abstract void onHttpResponse(Object response);

    public abstract void onError(int errorCode, Object object);

    /**
     * Sent as the Accept header. Returning a registered MIME type yields a Bitmap or a file path
     * instead of JSON.
     */
    public String accepts() {
        return "application/json";
    }
}
