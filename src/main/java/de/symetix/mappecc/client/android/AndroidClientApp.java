/*
 * Android application object holding state shared by all screens: configuration parameters, an
 * HTTP context with one cookie store, server time, and navigation bookkeeping. onCreate must run
 * before getConfigParams, getHttpContext or getHttpUsername return usable values. Authentication
 * combines the stored token from TokenStorage with the configured username into HTTP credentials.
 * Screens record visited activity specs on a support stack and mark other screens for refresh; a
 * screen then asks ShouldScreenRefresh whether it was marked.
 */
package de.symetix.mappecc.client.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.TimeFormatException;

import de.symetix.mappecc.client.android.auth.AuthKey;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.client.android.data.NavigationInfo;
import de.symetix.mappecc.client.android.data.TokenStorage;
import de.symetix.mappecc.client.android.helper.ActivitySpec;
import de.symetix.mappecc.client.android.helper.ProtocolUtils;
import de.symetix.mappecc.client.android.helper.RootedDeviceUtils;
import de.symetix.mappecc.client.android.helper.ServerClock;
import de.symetix.mappecc.contract.VersionProperty;
import de.symetix.mappecc.crypt.CryptUtils;
import de.symetix.mappecc.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.http.auth.Credentials;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class AndroidClientApp extends Application implements AuthenticationContext {
    private static final String logTag = "MECAndroidClient.AndroidClientApp";

    /**
     * Endpoint suffix that checkForEnvironmentAndAppForDisplayingHint treats as the production
     * environment.
     */
    private static final String PRODUCTION_ENDPOINT = "//selfcare.example";

    // Provides access to the server time.
    private final ServerClock serverClock = new ServerClock();

    /**
     * Created in onCreate with a fresh cookie store, so every request using this context shares
     * cookies; null before onCreate.
     */
    private HttpContext httpContext;

    private ConfigParams params;
    /**
     * Cache filled by getSimSerialNo after the first successful read.
     */
    protected String simSerialNo = null;
    private int updateVersion = 0;
    private int smsLoginRetryCount = 0;
    // save for each activity which was shown before the content activity all pages which were shown in this way for
    // example a system bar activity empty activity empty activity and so on.
    public Stack<ActivitySpec> navigationSupportStack = new Stack<ActivitySpec>();
    // screens (activity type and ref key) that are marked for a refresh
    private List<NavigationInfo> screensToRefresh = new ArrayList<NavigationInfo>();

    private ToastPresenter toastPresenter = new ToastPresenter();
    private final ProtocolUtils protocolUtils = ProtocolUtils.instance();
    private TokenStorage tokenStorage = TokenStorage.instance();
    private String positiveButtonForwardUri;
    /**
     * Pushes only when no entry matches in activity and ref key, so each pair appears at most once
     * on the stack.
     */
    public void addToSupportStack(ActivitySpec activitySpec) {
        if (!supportStackContains(navigationSupportStack, activitySpec)) {
            navigationSupportStack.push(activitySpec);
        }
    }

    /**
     * Appends each given screen unless one with the same activity type and equal refKey is already
     * listed; isInList is reset after each candidate. Duplicates within the argument are also
     * skipped: for [A/1, A/1] the first is added, and the second then finds it.
     */
    public void addScreenToRefresh(List<NavigationInfo> _screensToRefresh) {
        boolean isInList = false;
        for (int i = 0; i < _screensToRefresh.size(); ++i) {
            for (int j = 0; j < screensToRefresh.size(); ++j) {
                if (screensToRefresh.get(j).getActivityType() == _screensToRefresh.get(i).getActivityType()
                        && screensToRefresh.get(j).getRefKey().equals(_screensToRefresh.get(i).getRefKey())) {
                    isInList = true;
                }
            }
            if (!isInList) {
                screensToRefresh.add(_screensToRefresh.get(i));
            } else {
                isInList = false;
            }
        }
    }

    /**
     * Scans from the end and removes only the last matching entry.
     */
    public void removeScreenFromScreensToRefreshList(NavigationInfo screenToRemove) {
        for (int i = screensToRefresh.size() - 1; i >= 0; i--) {
            if (screensToRefresh.get(i).getActivityType() == screenToRemove.getActivityType()
                    && screensToRefresh.get(i).getRefKey().equals(screenToRemove.getRefKey())) {
                screensToRefresh.remove(i);
                break;
            }
        }
    }

    /**
     * Tells whether the screen was marked for refresh, matching type by identity and refKey by
     * equals. With keepEntry false the mark is consumed: a second call for the same screen returns
     * false unless it was marked again.
     */
    public boolean ShouldScreenRefresh(ActivitySpec.ActivityType activityType, String refKey, boolean keepEntry) {
        for (int i = screensToRefresh.size() - 1; i >= 0; i--) {
            if (screensToRefresh.get(i).getActivityType() == activityType
                    && (screensToRefresh.get(i).getRefKey().equals(refKey))) {
                if (!keepEntry) {
                    screensToRefresh.remove(i);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Match is decided by ActivitySpec.equalsInActivityAndRefKey, not equals.
     */
    public static boolean supportStackContains(Stack<ActivitySpec> navigationSupportStack, ActivitySpec activity) {
        for (ActivitySpec act : navigationSupportStack) {
            if (act.equalsInActivityAndRefKey(activity)) {
                return true;
            }
        }
        return false;
    }

    public String getDeviceRootedSince() {
        // Returns the value saveDeviceRootedSince stored, or whatever ConfigParams yields when
        // none was saved.
        return getConfigParams().getString(UserProperty.ROOTEDDEVICEWARNING_DATE);
    }

    public void saveDeviceRootedSince() {
        // Stores the server time, not the device time, as an RFC 3339 string with date and time of
        // day.
        this.getConfigParams().setParameter(UserProperty.ROOTEDDEVICEWARNING_DATE, getServerClock().getServerTime().format3339(false));
    }

    public boolean checkWhetherDeviceIsRooted() {
        return RootedDeviceUtils.isDeviceRooted();
    }

    /**
     * Config parameters are loaded before the HTTP context is created; a failure there aborts
     * startup through the RuntimeException from createConfigParams.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        android.util.Log.v(logTag, "Starting MECAndroidClient!");

        this.params = createConfigParams(getApplicationContext(), getPackageName());

        httpContext = new BasicHttpContext();

        httpContext.setAttribute(org.apache.http.client.protocol.ClientContext.COOKIE_STORE,
                new BasicCookieStore());

    }

    /**
     * A null context or any init failure of the shared ConfigParams is rethrown unchecked. On
     * success the client version entry is overridden with the package version name, which is null
     * when the package info can't be read.
     */
    protected ConfigParams createConfigParams(Context context, final String packageName) {
        // applicationContext could be null, so make sure this never happens
        if (context == null) {
            throw new RuntimeException("Application context is null.");
        }

        ConfigParams cp;
        try {
            cp = ConfigParams.instance();
            cp.init(context, packageName);
        }
        catch (Exception e) {
            android.util.Log.e(logTag, "Major database error: " + e.getMessage());
            throw new RuntimeException("Major database error", e);
        }

        cp.putOverrideValue(VersionProperty.CLIENT_VERSION, getVersionName());
        return cp;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Closes the config parameters opened in onCreate.
        params.close();
    }

    @Override
    public Credentials getServerCredentials() {
        Credentials credentials = null;

        final String authenticationToken = tokenStorage.restoreToken(getConfigParams());

        if (authenticationToken != null) {
            final String httpUsername = getHttpUsername();
            if (httpUsername != null) {
                credentials = protocolUtils.getCredentials(httpUsername, authenticationToken);
            }
        }
        return credentials;
    }

    public String getVersionName() {
        String versionName;
        try {
            final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (final PackageManager.NameNotFoundException e) {
            android.util.Log.e(logTag, "Coudn't retrieve version info.", e);
            versionName = null;
        }
        return versionName;
    }

    /**
     * Sets the current server time from JSON.
     */
    public void updateServerClockFromJson(final JSONObject json) {

        // Reads the "now" field; when it is missing or empty the clock keeps its value. A parse
        // failure is logged and also leaves the clock unchanged.
        if (json != null) {
            final String serverTimeStr = json.optString("now");
            if (!StringUtils.isNullOrEmpty(serverTimeStr)) {
                Time serverTime;
                try {
                    serverTime = new Time();
                    serverTime.parse3339(serverTimeStr);
                }
                catch (final TimeFormatException e) {
                    android.util.Log.w(logTag, "Couldn't parse server time.", e);
                    return;
                }
                this.getServerClock().setCurrentServerTime(serverTime);
            }
        }
    }

    public ConfigParams getConfigParams() {
        return this.params;
    }

    /**
     * A null or empty serial is handled like any other exception: logged and left uncached, so the
     * next call asks the TelephonyManager again.
     */
    public String getSimSerialNo() {
        if (simSerialNo == null) {
            try {
                final TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String simSerial = telMgr.getSimSerialNumber();
                if (simSerial == null) {
                    throw new RuntimeException();
                }
                if ("".equals(simSerial)) {
                    throw new RuntimeException();
                }
                simSerialNo = simSerial;
            }
            catch (final Exception e) {
                simSerialNo = null;
                android.util.Log.e(logTag, "Sim number couldn't be loaded.", e);
            }
        }
        return simSerialNo;
    }

    @Override
    public String getHttpUsername() {
        // Same username that getServerCredentials pairs with the stored token.
        return params.getString(AuthKey.USERNAME);
    }

    /**
     * Attempts to decrypt an authentication token from the encryptedToken string and the current Sim Serial No.
     */
    public String decryptAuthenticationToken(final String currentSim, final String encryptedToken)
            throws CryptUtils.CryptoException 
    {
        // Delegates to the current TokenStorage, which setTokenStorage can replace.
        return tokenStorage.decryptToken(currentSim, encryptedToken);
    }

    public void incUpdateVersion() {
        updateVersion++;
    }

    public int getUpdateVersion() {
        return updateVersion;
    }

    //
    // Getters / Setters
    //

    public ServerClock getServerClock() {
        return serverClock;
    }

    public HttpContext getHttpContext() {
        return httpContext;
    }

    public void checkForEnvironmentAndAppForDisplayingHint(final String endpoint) {
        // Both the suffix and the suffix with one trailing slash count as production; any other
        // endpoint gets a short toast.
        if (!(endpoint.endsWith(PRODUCTION_ENDPOINT) || endpoint.endsWith(PRODUCTION_ENDPOINT + "/"))) {
            toastPresenter.showShortToast(this, "Not running on production environment!");
        }
    }

    protected ToastPresenter getToastPresenter() {
        return toastPresenter;
    }

    /**
     * Package local setter.
     */
    void setToastPresenter(final ToastPresenter toastPresenter) {
        this.toastPresenter = toastPresenter;
    }

    /**
     * Package local setter.
     */
    void setTokenStorage(final TokenStorage tokenStorage) {
        this.tokenStorage = tokenStorage;
    }

    public int getSmsLoginRetryCount() {
        return smsLoginRetryCount;
    }

    public void incrementSmsLoginRetryCount()
    {
        smsLoginRetryCount++;
    }
    
    /**
     * Lists ref keys in stack iteration order, bottom first, each followed by a space; an empty
     * stack gives an empty string.
     */
    public String navigationSupportStackToString()
    {
    	StringBuilder build = new StringBuilder();
    	for(ActivitySpec activitySpec : navigationSupportStack){
    		build.append(activitySpec.getRefKey());
    		build.append(" ");
    	}
    	return build.toString();
    }

    public String getPositiveButtonForwardUri() {
        return positiveButtonForwardUri;
    }

    public void setPositiveButtonForwardUri(String positiveButtonForwardUri) {
        this.positiveButtonForwardUri = positiveButtonForwardUri;
    }
}
