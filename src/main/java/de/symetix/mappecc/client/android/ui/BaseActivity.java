/*
 * Base class for the app's activities, handling progress, message and error dialogs, HTTP requests
 * via ProtocolUtils, and back navigation. onCreate pushes the ActivitySpec from the launching
 * intent onto a stack held by AndroidClientApp, and onDestroy pops back down to it. An update
 * version counter in the app is compared in onResume, so an activity calls onRefresh after another
 * screen raised the counter. onActivityResult relays result codes from child activities upward,
 * finishing activities until the intended one is reached.
 */
package de.symetix.mappecc.client.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.ProgressDialogPresenter;
import de.symetix.mappecc.client.android.R;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.client.android.helper.ActivitySpec;
import de.symetix.mappecc.client.android.helper.DialogUtils;
import de.symetix.mappecc.client.android.helper.ProtocolUtils;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;
import de.symetix.mappecc.client.android.remote.URIFactory;
import de.symetix.mappecc.contract.TextProperty;
import de.symetix.mappecc.contract.UriProperty;
import de.symetix.mappecc.resource.ResourceKey;
import de.symetix.mappecc.util.StringUtils;

import java.util.Stack;

import org.apache.http.auth.Credentials;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity {

    /**
     * Intent extra key that carries the ActivitySpec to return to with RESULT_GO_TO_ACTREF.
     */
    public static final String GO_TO_ACTREF = "goBack";

    /**
     * Relayed upward by onActivityResult until the task root is reached.
     */
    public static final int RESULT_CODE_BOOKING_CONFIRMED = 2;
    /** Wird gesendet, wenn ein Link geöffnet werden soll, um eine Buchung abzuschließen. */
    public static final int RESULT_CODE_BOOKING_CONFIRMED_AND_OPEN_LINK = 555;
    public static final int RESULT_GO_TO_ACTREF = 666;

    public static final int REQUEST_CODE_DEFAULT = 0;
    public static final int STOP_ON_ECC_LOGINPAGE = 1337;

    private static final String logTag = null;

    /**
     * At most one progress dialog is shown. progressDialogText holds the text key it was shown
     * with, and dismissProgress clears both fields together.
     */
    private ProgressDialog progressDialog = null;
    private ResourceKey progressDialogText;
    private AndroidClientApp app;

    /**
     * App update version seen at the last onRefresh. Null forces a refresh on the next onResume.
     */
    private Integer updateVersion;

    private ProtocolUtils protocolUtils = ProtocolUtils.instance();
    private ProgressDialogPresenter progressDialogPresenter = ProgressDialogPresenter.instance();

    protected URIFactory uriFactory;

    protected ActivitySpec activitySpec = null;

    /**
     * When true, onActivityResult forwards the child's result code and intent to this activity's
     * caller and finishes.
     */
    public boolean isReUseParent = false; // May be set by the using sub classes

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uriFactory = URIFactory.instance();
        // The sensor decides orientation unless the portrait_only resource is true.
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        app = (AndroidClientApp) this.getApplication();
        // extract current activity data
        activitySpec = extractBundleActivitySpec(this.getIntent());
        // Only activities started with an "activity" extra are tracked on the app's navigation
        // stack.
        if (activitySpec != null) {
            app.addToSupportStack(activitySpec);
        }
    }

    /**
     * Überlagert alle Subklassen und setzt um bei Rückwért-Navigation auf korrektes Ziel zurückzuspringen.
     */
    @Override
    protected void onDestroy(){
        dismissProgress();
        super.onDestroy();

        // The containment check keeps the pop loop from emptying the whole stack when this spec
        // was already removed.
        if (app.navigationSupportStack.size() > 0 && this.activitySpec != null) {

            if (AndroidClientApp.supportStackContains(app.navigationSupportStack, activitySpec)) {
                popUntilFoundOrStackIsEmpty(activitySpec);
            }
        }

    }

    /**
     * Pops from the top until an entry equal in activity and ref key is removed, so entries pushed
     * later by screens above it are dropped as well. Returns that entry, or null once the stack is
     * empty.
     */
    private ActivitySpec popUntilFoundOrStackIsEmpty(ActivitySpec comparator) {
        Stack<ActivitySpec> supportStack = app.navigationSupportStack;
        while (!supportStack.isEmpty()) {
            ActivitySpec top = supportStack.pop();
            if (top.equalsInActivityAndRefKey(comparator)) {
                return top;
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Raising the app counter before onRefresh makes this activity store the new value. Other
        // activities then see a different value and refresh on their next onResume.
        if (item.getItemId() == R.id.refreshmenubutton) {
            getApp().incUpdateVersion();
            onRefresh();
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    protected void showLoadingProgress() {
        // Cancelable: pressing back cancels the dialog and finishes the activity.
        showProgress(TextProperty.DIALOG_PLEASE_WAIT_HEADER, TextProperty.DIALOG_LOADING_TEXT, true);
    }

    protected void showProgress(ResourceKey headerKey, ResourceKey textKey, boolean cancelable) {
        OnCancelListener cancelListener = null;
        if (cancelable) {
            cancelListener = new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling a cancelable progress dialog ends the whole activity, not just
                    // the dialog.
                    BaseActivity.this.finish();
                }
            };
        }
        showProgress(headerKey, textKey, cancelListener);
    }

    protected void showProgress(ResourceKey headerKey, ResourceKey textKey, DialogInterface.OnCancelListener cancelListener) {
        showProgress(headerKey, textKey, null, cancelListener);
    }


    protected void showProgress(ResourceKey headerKey, ResourceKey textKey, String textValue, OnCancelListener cancelListener) {
        // A dialog with the same text key stays as it is, even if the header or textValue differ.
        // For example, DIALOG_LOADING_TEXT shown and DIALOG_EXECUTING_TEXT requested means the old
        // dialog is dismissed and a new one is shown.
        if (progressDialog == null || !textKey.equals(progressDialogText)) {
            dismissProgress();
            String headerValue = (headerKey != null) ? getConfigParams().getString(headerKey) : null;
            String text = (textKey != null) ? getConfigParams().getString(textKey) : null;
            // A non-empty textValue replaces the text looked up from textKey.
            if (!StringUtils.isNullOrEmpty(textValue)){
                text = textValue;
            }
            progressDialog = progressDialogPresenter.showProgressDialog(this, headerValue, text, false, cancelListener != null, cancelListener);
            progressDialog.setOnKeyListener(DialogUtils.getSearchDeactivationKeyListener());
            progressDialogText = textKey;
        }
    }

    public void startHttpCommunication(TalkerTaskCallback talkerTaskCallback, Credentials credentials, HttpTalkerTask.Request request) {
        protocolUtils.executeRequest(talkerTaskCallback, credentials, getApp(), request);
    }

    protected void onRefresh() {
        // Subclasses reload their data here. If an override skips super, updateVersion stays null
        // and every onResume refreshes again.
        this.updateVersion = getApp().getUpdateVersion();
    }

    protected void clearUpdateVersion() {
        updateVersion = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getApp().checkForEnvironmentAndAppForDisplayingHint(getConfigParams().getString(UriProperty.SERVER_ENDPOINT));
        // Example: the app counter is 4. A stored 3 or null triggers onRefresh, and a stored 4
        // does not.
        if (updateVersion == null || updateVersion.intValue() != getApp().getUpdateVersion()) {
            onRefresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void showExecutingProgress() {
        showProgress(TextProperty.DIALOG_PLEASE_WAIT_HEADER, TextProperty.DIALOG_EXECUTING_TEXT, false);
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            // Exceptions from dismiss are logged. The fields are still cleared, so the next
            // showProgress builds a fresh dialog.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e(logTag, "Coulen't dismiss progress dialog.", e);
            }
            progressDialog = null;
            progressDialogText = null;
        }
    }

    protected void showMessage(ResourceKey titleKey, ResourceKey messageKey, OnClickListener listener) {
        String message = getConfigParams().getString(messageKey);
        // With no message text, no dialog appears and the listener runs at once with a null dialog
        // and 0, so listeners must accept a null dialog.
        if (StringUtils.isNullOrEmpty(message)) {
            listener.onClick(null, 0);
        } else {
            AlertDialog.Builder bldr = new AlertDialog.Builder(this);
            bldr.setTitle(getConfigParams().getString(titleKey));
            // Cancelling the message with back finishes the activity instead of running the
            // listener.
            bldr.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BaseActivity.this.finish();
                }
            });
            bldr.setPositiveButton(android.R.string.ok, listener);
            bldr.setMessage(DialogUtils.htmlToSpanned(message));
            bldr.setOnKeyListener(DialogUtils.getSearchDeactivationKeyListener());
            bldr.show();
        }
    }

    protected void showError(final ResourceKey messageKey, final boolean finishOnExit) {
        showError(TextProperty.DIALOG_ERROR_HEADER, messageKey, finishOnExit);
    }

    public  void showError(String message, final boolean finishOnExit){
        String headerValue = getConfigParams().getString(TextProperty.DIALOG_ERROR_HEADER);
        progressDialogPresenter.showError(headerValue, message, finishOnExit, this);
    }

    protected void showError(ResourceKey headerKey, final ResourceKey messageKey, final boolean finishOnExit) {
        String message = (messageKey != null) ? getConfigParams().getString(messageKey) : null;
        String header = (headerKey != null) ? getConfigParams().getString(headerKey) : null;
        progressDialogPresenter.showError(header, message, finishOnExit, this);
    }

    protected void showGenericDialog(JSONObject dialog, boolean finishOnClose) {
        OnClickListener listener = null;
        if (finishOnClose) {
            // With finishOnClose, both buttons set RESULT_CODE_BOOKING_CONFIRMED and finish.
            // Otherwise both actions are null.
            listener = getFinishOnClickDialogListener(RESULT_CODE_BOOKING_CONFIRMED);
        }
        showGenericDialog(dialog, listener, listener);
    }

    protected void showGenericDialog(JSONObject dialog, OnClickListener positiveAction, final OnClickListener negativeAction) {
        DialogUtils.showGenericDialog(this, dialog, positiveAction, negativeAction);
    }

    public boolean handleActionResult(JSONObject json, boolean abortOnFailure) {
        OnClickListener listener = null;
        // If the result carries a dialog with positiveButtonForwardUri, the URI is stored on the
        // app and the finish listeners use code 555. The task root later opens that URI in
        // onActivityResult; otherwise code 2 is used.
        if((json.optJSONObject("result")!=null)
            && (json.optJSONObject("result").optJSONObject("dialog")!=null)
            && (json.optJSONObject("result").optJSONObject("dialog").has("positiveButtonForwardUri"))) {
            try {
                getApp().setPositiveButtonForwardUri(json.optJSONObject("result").optJSONObject("dialog").getString("positiveButtonForwardUri"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return DialogUtils.handleActionResult(this, getConfigParams(), json, getFinishOnClickDialogListener(RESULT_CODE_BOOKING_CONFIRMED_AND_OPEN_LINK), abortOnFailure ? getFinishOnClickDialogListener(RESULT_CODE_BOOKING_CONFIRMED_AND_OPEN_LINK) : listener);
        }
        // Without abortOnFailure, the failure listener passed on is null.
        return DialogUtils.handleActionResult(this, getConfigParams(), json, getFinishOnClickDialogListener(RESULT_CODE_BOOKING_CONFIRMED),
                abortOnFailure ? getFinishOnClickDialogListener(RESULT_CODE_BOOKING_CONFIRMED) : listener);
    }

    protected String extractBundleStringValue(Intent in, String key) {
        String stringValue = null;
        Bundle inData = in.getExtras();
        if (inData != null) {
            stringValue = inData.getString(key);
        }
        return stringValue;
    }

    /**
     * Returns null when the intent has no extras or no "activity" entry.
     */
    protected ActivitySpec extractBundleActivitySpec(Intent in) {
        ActivitySpec activitySpecValue = null;
        Bundle inData = in.getExtras();
        if (inData != null) {
            activitySpecValue = (ActivitySpec)inData.getSerializable("activity");
        }
        return activitySpecValue;
    }

    @Override
    public void finish() {
        // The progress dialog is dismissed before the activity finishes, since it belongs to the
        // activity's window.
        dismissProgress();
        super.finish();
    }

    /**
     * The resultCode set here reaches the parent activity's onActivityResult, where it may be
     * relayed further.
     */
    protected OnClickListener getFinishOnClickDialogListener(final int resultCode) {
        return new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                BaseActivity.this.setResult(resultCode);
                BaseActivity.this.finish();
            }
        };
    }

    public Credentials getCredentials() {
        return getApp().getServerCredentials();
    }

    public AndroidClientApp getApp() {
        return this.app;
    }

    protected void setApp(AndroidClientApp app) {
        this.app = app;
    }

    public ConfigParams getConfigParams() {
        return getApp().getConfigParams();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false disables the search key for all subclasses.
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        // Result codes 1, 3 and 4 are passed on to the caller unless this is the task root
        if ((resultCode == LoginActivity.ECCLOGIN_RESULT_SUCCESS || resultCode == LoginActivity.ECCLOGIN_RESULT_EXIT || resultCode == LoginActivity.ECCLOGIN_RESULT_ACCEPTING_TERMS_AGAIN_NECESSARY) && !isTaskRoot()) {
            setResult(resultCode);
            finish();
        } else {
            // This branch does not return, so the checks below still run. For example, code 2 in a
            // non-root activity sets the result and finishes a second time.
            if (isReUseParent) {
                setResult(resultCode, returnIntent);
                finish();
            }
            // A booking confirmation travels up activity by activity and stops at the task root.
            if (resultCode == RESULT_CODE_BOOKING_CONFIRMED && !isTaskRoot()) {
                setResult(resultCode);
                finish();
            } else if ((resultCode == RESULT_GO_TO_ACTREF) && (!isTaskRoot()) && (returnIntent.getExtras().get(GO_TO_ACTREF) != null) && (!navigationActivityEquals((ActivitySpec) returnIntent.getExtras().get(GO_TO_ACTREF)))) {
                goBackTo((ActivitySpec) returnIntent.getExtras().get(GO_TO_ACTREF));
            }
            // Code 555 travels up like code 2. The task root then opens the URI stored by
            // handleActionResult with ACTION_VIEW.
            if(resultCode == RESULT_CODE_BOOKING_CONFIRMED_AND_OPEN_LINK){
                if (isTaskRoot()) {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getApp().getPositiveButtonForwardUri()));
                    startActivity(urlIntent);
                } else {
                    setResult(resultCode);
                    finish();
                }
            }
        }
    }

    /**
     * False when this activity was started without a spec; otherwise both activity type and ref
     * key must be equal.
     */
    protected boolean navigationActivityEquals(ActivitySpec act) {
        return (activitySpec != null)
                && (activitySpec.getActivityType().equals(act.getActivityType()))
                && (activitySpec.getRefKey().equals(act.getRefKey()));
    }

    protected boolean navigationContainsActivity(ActivitySpec act) {
        boolean found = false;
        // Linear scan of the app's navigation stack with the same type and ref key comparison.
        for (ActivitySpec spec : app.navigationSupportStack) {
            if ((spec.getActivityType().equals(act.getActivityType()))
                    && (spec.getRefKey().equals(act.getRefKey()))) {
                found = true;
                break;
            }
        }
        return found;
    }

    protected void goBackTo(ActivitySpec target) {
        Intent backData = new Intent();
        // The parent reads this extra in onActivityResult to decide whether to stop or continue
        // going back.
        backData.putExtra(GO_TO_ACTREF, target);
        this.setResult(RESULT_GO_TO_ACTREF, backData);
        finish();
    }

    public void setProgressDialogPresenter(
            ProgressDialogPresenter progressDialogPresenter) {
        this.progressDialogPresenter = progressDialogPresenter;
    }

    /**
     * Returns false and shows an authentication error when the app holds no credentials. The
     * finish flag is passed to showError as finishOnExit.
     */
    public boolean verifyAuthenticated(boolean finish){
        boolean result = true;
        if(getApp().getServerCredentials()==null){
            result = false;
            showError(TextProperty.AUTHENTICATION_FAILED_NETWORK_ERROR, finish);
        }
        return result;
    }

    public void execute(ActivitySpec activitySpec){
        try{
            // Public-area specs skip the credential check. For the rest, verifyAuthenticated shows
            // its own error, so nothing else happens here.
            if(activitySpec.isPublicArea() || verifyAuthenticated(true)){

                // Public area requests are sent without credentials
                HttpTalkerTask.Request request;
                if(activitySpec.isPublicArea()){
                    request = uriFactory.getNavigateAblePublicAreaRequest(getConfigParams(), activitySpec);
                    startHttpCommunication(new ExecuteCallback(), null, request);
                } else {
                    request = uriFactory.getMenuRequest(getConfigParams(), activitySpec);
                    Log.v(logTag, "executing option action: " + request);
                    startHttpCommunication(new ExecuteCallback(), getCredentials(), request);
                }

                // The progress dialog is shown after the request is handed to ProtocolUtils, and
                // both ExecuteCallback paths dismiss it.
                showExecutingProgress();
            }
        } catch (Exception e) {
            // Any exception, including one while building the request, logs and shows a generic
            // error that finishes the activity.
            Log.e(logTag, "Couldn't execute request.", e);
            showError(TextProperty.GENERIC_ERROR, true);
        }
    }

    /**
     * Ignores responses once the activity is finishing. A successful action result raises the
     * app's update version, so other activities refresh when resumed.
     */
    private class ExecuteCallback extends TalkerTaskCallback{

        @Override
        public void onHttpResponse(final Object data) {
            if(!isFinishing()){
                Log.d(logTag, "Received json response.");
                dismissProgress();
                JSONObject json = (JSONObject)data;
                boolean success = handleActionResult(json, false);
                if (success) {
                    getApp().incUpdateVersion();
                }
            }
        }

        @Override
        public void onError(int errorType, Object data) {
            if(!isFinishing()){
                String message = protocolUtils.handleTalkerErrorAndGetMessage(getConfigParams(), errorType, (JSONObject)data);
                dismissProgress();
                showError(message, false);
            }
        }
    }

    /**
     * Success is a no-op here. Errors dismiss progress and show the server message, finishing the
     * activity on close when finishOnClose is set.
     */
    protected class SimpleTalkerTaskCallbackImpl extends TalkerTaskCallback {

        private final boolean finishOnClose;

        public SimpleTalkerTaskCallbackImpl(boolean finishOnClose) {
            this.finishOnClose = finishOnClose;
        }

        @Override
        public void onHttpResponse(Object data) {
        }

        @Override
        public void onError(int errorType, Object data) {

            if (!isFinishing()) {

                JSONObject json = (JSONObject) data;
                String message = protocolUtils.handleTalkerErrorAndGetMessage(getConfigParams(), errorType, json);
                dismissProgress();
                showError(message, finishOnClose);
            }
        }
    }

    /**
     * Lets code in the same package replace the ProtocolUtils used for requests and error
     * messages.
     */
    void setProtocolUtils(ProtocolUtils protocolUtils) {
        this.protocolUtils = protocolUtils;
    }

}
