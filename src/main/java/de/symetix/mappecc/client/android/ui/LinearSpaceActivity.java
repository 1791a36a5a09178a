package de.symetix.mappecc.client.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.symetix.mappecc.client.android.R;
import de.symetix.mappecc.client.android.UserProperty;
import de.symetix.mappecc.client.android.auth.LoginPerformer;
import de.symetix.mappecc.client.android.data.BackAction;
import de.symetix.mappecc.client.android.data.Confirmation;
import de.symetix.mappecc.client.android.data.NavigationInfo;
import de.symetix.mappecc.client.android.helper.ActivitySpec;
import de.symetix.mappecc.client.android.helper.DialogUtils;
import de.symetix.mappecc.client.android.helper.LogonErrorCode;
import de.symetix.mappecc.client.android.helper.LogonManager;
import de.symetix.mappecc.client.android.helper.ProtocolUtils;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;
import de.symetix.mappecc.client.android.remote.URIFactory;
import de.symetix.mappecc.client.android.timer.SecureTimer;
import de.symetix.mappecc.client.android.tou.TermsOfUseHandler;
import de.symetix.mappecc.client.android.tou.TermsOfUseResultHandler;
import de.symetix.mappecc.contract.TextProperty;
import de.symetix.mappecc.contract.UiProperty;
import de.symetix.mappecc.util.StringUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diese Klasse erstellt Activities, die auf existierenden {@link LinearLayout}s
 * basieren.
 * 
 */
public class LinearSpaceActivity extends BaseActivity implements
        TermsOfUseResultHandler {

    private static final String logTag = "ui.LinearSpaceActivity";

    /**
     * The view of main menu.
     */
    protected LinearLayout linearSpaceLayout;
    /**
     * The main menu layout manager.
     */
    private LayoutManager layoutManager = new LayoutManager();
    /**
     * The back action of the current screen, if any.
     */
    private BackAction backAction;
    /**
     * Set only from a response's "forceRefresh" value and checked in onResume.
     */
    private boolean forceRefresh = false;
    /**
     * indicates if the current activity is on Main Menu.
     */
    protected boolean inMainMenu = false;
    /**
     * True while the last laid-out response carried secureAreaInfo. It gates
     * refreshActivity(true).
     */
    private boolean hasSecureAreaTimer;
    private final TermsOfUseHandler termsOfUseHandler = TermsOfUseHandler.instance();

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uriFactory = URIFactory.instance();

        setContentView(R.layout.linearspacepage);

        linearSpaceLayout = (LinearLayout) findViewById(R.id.linearspace);

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A refresh is taken when the server forced it or the app marked this screen for refresh.
        // SecureTimer is only pointed at this activity when no refresh happens, because a refresh
        // resets the timer in layout().
        if (forceRefresh
                || (activitySpec != null && getApp().ShouldScreenRefresh(
                        activitySpec.getActivityType(), activitySpec.getRefKey(), false))) {
            refreshActivity(false);
        } else {
            SecureTimer.getInstance().setCurrentActivity(this);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Setter for main menu layout manager.
     *
     * @param layoutManager The new layout manager.
     */
    protected void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // An open top menu is closed first, so back never navigates while it is open.
        if (isTopMenuOpen()) {
            hideOrShowTopMenu();
        }
        /* back-action with confirmation? */
        else if (backAction != null && backAction.getConfirmation() != null) {
            // A confirmation takes precedence over a plain navigation target. The back action's
            // own target is used once the user confirms.
            showConfirmDialog(backAction.getConfirmation(), null, backAction.getNavigationInfo());

        } else if (backAction != null && backAction.getNavigationInfo() != null) {
            ActivitySpec aSpec = new ActivitySpec();
            aSpec.setActivityType(backAction.getNavigationInfo().getActivityType());
            aSpec.setRefKey(backAction.getNavigationInfo().getRefKey());
            goBackTo(aSpec);

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Displays a confirmation dialog.
     * 
     * @param confirm   - the confirm option to display.
     * @param doLayout  - the layout to apply if dialog gets cancelled.
     * @param useBackAction - the navigation action after confirm gets clicked.
     */
    protected void showConfirmDialog(Confirmation confirm, final JSONObject doLayout,
            final NavigationInfo useBackAction) {
        try {
            JSONObject dialogObject = confirm.getDialogJson();

            DialogUtils.showGenericDialog(LinearSpaceActivity.this,
                    dialogObject,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (useBackAction != null) {
                                ActivitySpec aSpec = new ActivitySpec();
                                aSpec.setActivityType(useBackAction.getActivityType());
                                aSpec.setRefKey(useBackAction.getRefKey());
                                goBackTo(aSpec);

                            } else {
                                // This calls the superclass handler directly to bypass this
                                // class's onBackPressed. Otherwise the same back action would show
                                // this dialog again.
                                LinearSpaceActivity.super.onBackPressed();
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Cancelling re-runs the layout for doLayout. With null, the dialog
                            // only closes.
                            if (doLayout != null) {
                                try {
                                    layoutManager.doLayout(LinearSpaceActivity.this, doLayout,
                                            linearSpaceLayout);
                                } catch (JSONException e) {
                                    Log.e(logTag, "Error while parsing json in layoutmanager.doLayout", e);
                                }
                            }
                        }
                    });
        } catch (JSONException e) {
            Log.e(logTag, "Couldn't show confirm dialog", e);
        }
    }

    /**
     * Standardroutine für Aktivitaet, die auf existierenden LinearLayouts
     * basiert, ausser Hauptmenue.
     */
    public void refreshActivity(boolean afterSecureArea) {
        HttpTalkerTask.Request request;

        // The parameter map is created on demand so the put and remove below never hit null.
        if (activitySpec.getParameters() == null) {
            activitySpec.setParameters(new HashMap<String, String>());
        }

        if (afterSecureArea) {
            // A refresh after the secure-area timeout is skipped entirely when the last layout had
            // no secureAreaInfo. In that case no request is sent and no progress is shown.
            if (!hasSecureAreaTimer) {
                // Der refresh darf (nur dann) nicht durchgeführt werden, wenn kein sicherer Bereich mehr auf dem Server existiert.
                // Weder ein Logout, noch ein zurück zum Hauptmenü ist nötig.
                // Durch weiteres Verweilen auf der aktuellen Seite kann der User weiterarbeiten
                return;
            }
            // The flag marks only this one refresh. The success callback removes it again, so the
            // next request built from this spec goes without it.
            activitySpec.getParameters().put("refreshAfterSecureAreaTimeout", "true");
        }

        /* public or payed area? */
        if (activitySpec.isPublicArea()) {
            request = uriFactory.getNavigateAblePublicAreaRequest(getConfigParams(), activitySpec);
        } else {
            request = uriFactory.getMenuRequest(getConfigParams(), activitySpec);
        }

        // This key is removed only after the request above has been built. That request may still
        // carry it, but later requests built from this spec no longer do.
        activitySpec.getParameters().remove("relogonAfterClientRefreshTimeout");

        showLoadingProgress();

        startHttpCommunication(new LinearSpaceActivityCallback(), getCredentials(), request);

    }

    /**
     * Routine for displaying the top-menu on all linear layout activities
     * depending if user is logged in or out.
     * 
     * @param screenTitle
     *                the title to show in the action bar.
     */
    protected void organizeTopMenu(String screenTitle) {

        boolean isLoggedIn = false;

        // An unexpired current token is the only test for being logged in.
        if (!LogonManager.isCurrentTokenExpired(getApp())) {
            isLoggedIn = true;
        }

        /* display home-button when not on main menu and user is logged in */
        if (!this.inMainMenu && isLoggedIn) {
            Button homeButton = (Button) findViewById(R.id.home_button);
            homeButton.setVisibility(View.VISIBLE);
        }

        /* show the text instead of the logo when the user is logged out */
        boolean showActionBarText = !isLoggedIn;

        /* display logout btn when user is logged in */
        if (isLoggedIn) {
            Button logoutButton = (Button) findViewById(R.id.logout_button);
            logoutButton.setVisibility(View.VISIBLE);
        }

        /* display header on main menu or text otherwise */
        ImageView headerImage = (ImageView) findViewById(R.id.header_image);

        // On the main menu, the text is shown instead of the logo even when the user is logged in.
        if (this.inMainMenu) {
            headerImage.setVisibility(View.VISIBLE);
            showActionBarText = true;
        } else {
            headerImage.setVisibility(View.GONE);
        }

        /* display logo or text on right side of actionbar */
        ImageView actionbarLogo = (ImageView) findViewById(R.id.actionbar_logo);
        TextView actionbarText = (TextView) findViewById(R.id.actionbar_text);

        if (showActionBarText) {
            actionbarLogo.setVisibility(View.GONE);
            actionbarText.setVisibility(View.VISIBLE);

            actionbarText.setText(screenTitle);
        } else {
            actionbarLogo.setVisibility(View.VISIBLE);
            actionbarText.setVisibility(View.GONE);
        }

    }

    /**
     * Opens or closes the top menu when the menu key is pressed.
     *
     * @param keycode The pressed key.
     * @param e The event.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        boolean retValue;
        switch (keycode) {
            // The menu key is consumed here and only toggles the top menu. All other keys use the
            // default handling.
            case KeyEvent.KEYCODE_MENU:
                hideOrShowTopMenu();
                retValue = true;
                break;
            default:
                retValue = super.onKeyDown(keycode, e);
        }
        return retValue;
    }

    /**
     * Go to the main menu when user presses home button.
     *
     * @param view The clicked view.
     */
    public boolean homeButtonClick(View view) {
        // get and check new navigation action from config params
        String mainMenuRefKey = getConfigParams().getString(UiProperty.INITIAL_MENU);

        // A missing or empty configured initial menu falls back to "main".
        if (StringUtils.isNullOrEmpty(mainMenuRefKey)) {
            mainMenuRefKey = "main";
        }

        /* back-action with confirmation? */
        if (backAction != null && backAction.getConfirmation() != null) {
            NavigationInfo mainMenuNavInfo = new NavigationInfo(
                    ActivitySpec.ActivityType.Menu, mainMenuRefKey);

            showConfirmDialog(backAction.getConfirmation(), null, mainMenuNavInfo);

            /* close menu (behind dialog) */
            hideOrShowTopMenu();

        } else {
            ActivitySpec mainMenuASpec = new ActivitySpec(ActivitySpec.ActivityType.Menu,
                    mainMenuRefKey, null, false, null, false);
            goBackTo(mainMenuASpec);
        }
        return true;
    }

    /**
     * Display the termsofuse when user presses terms button.
     *
     * @param view The clicked view.
     */
    public boolean termsButtonClick(View view) {
        showLoadingProgress();
        startHttpCommunication(new TermsofuseCallback(false), null,
                uriFactory.getTermsofuseRequest(getConfigParams()));
        hideOrShowTopMenu();
        return true;
    }

    /**
     * Displays the Imprint when user presses accordingly.
     *
     * @param view The clicked view.
     */
    public boolean imprintButtonClick(View view) {
        showLoadingProgress();
        startHttpCommunication(new ImprintDisplayCallback(), null,
                uriFactory.getImprintRequest(getConfigParams()));
        hideOrShowTopMenu();
        return true;
    }

    /**
     * Logs out the user.
     *
     * @param view The clicked view.
     */
    public boolean logoutButtonClick(View view) {
        displayLogoutDialog();
        hideOrShowTopMenu();

        return true;
    }

    /**
     * Shows a basic alert dialog to confirm logout by user.
     */
    private void displayLogoutDialog() {
        // The same listener receives clicks from both the yes and the no button.
        DialogInterface.OnClickListener dialogClickListener = new LogoutConfirmer(this,
                getConfigParams(), getApp());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getConfigParams().getString(TextProperty.LOGOUT_TITLE))
                .setMessage(getConfigParams().getString(TextProperty.LOGOUTQUESTION_TEXT))
                .setPositiveButton(getConfigParams().getString(TextProperty.YES),
                        dialogClickListener)
                .setNegativeButton(getConfigParams().getString(TextProperty.NO),
                        dialogClickListener).show();
    }

    /**
     * Displays termsofuse.
     *
     * @param termsOfUse The terms text.
     * @param termsVersion The version of the terms.
     * @param userMustAccept A value indicating whether the user is able to choose (<tt>true</tt>)
     * or not.
     */
    public void displayTermsofuse(String termsOfUse, String termsVersion, boolean userMustAccept) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.termsofuse,
                (ViewGroup) findViewById(R.id.termsofuse));

        TextView termsText = (TextView) layout.findViewById(R.id.termsofuse);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(DialogUtils.htmlToSpanned(termsOfUse));

        String headline;
        String acceptedVersion = getConfigParams().getString(UserProperty.TERMS_OF_USE_VERSION_ACCEPTED);

        /* headline standard or when terms changed? */
        if (!StringUtils.isNullOrEmpty(acceptedVersion) && !termsVersion.equals(acceptedVersion)) {
            headline = getConfigParams().getString(TextProperty.TERMS_OF_USE_CHANGED);
        } else {
            headline = getConfigParams().getString(TextProperty.TERMS_OF_USE_HEADLINE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(layout);
        builder.setTitle(headline);
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // prevent other activities to receive searchKey to this activity
        builder.setOnKeyListener(DialogUtils.getSearchDeactivationKeyListener());
        AlertDialog alertDialog = builder.create();

        // The loading progress is closed right before the dialog is shown, so both are never
        // visible at once.
        dismissProgress();
        alertDialog.show();
    }

    /**
     * Shows the about dialog.
     *
     * @param imprintText The imprint text.
     */
    private void showAboutDialog(String imprintText) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.about, (ViewGroup) findViewById(R.id.aboutroot));

        TextView aboutmain = (TextView) layout.findViewById(R.id.aboutmain);
        aboutmain.setMovementMethod(LinkMovementMethod.getInstance());
        aboutmain.setText(DialogUtils.htmlToSpanned(imprintText));

        String version;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // For example, versionName "2.1" and versionCode 42 give the start text followed by "
            // 2.1 - 42".
            version = getConfigParams().getString(TextProperty.ABOUT_VERSION_START) + " " +
                    packageInfo.versionName + " - " + String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(logTag, "No version information available! in configparams", e);
            version = "No version information available!";
        }

        TextView aboutVersion = (TextView) layout.findViewById(R.id.aboutversion);
        aboutVersion.setText(version);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(layout);
        builder.setTitle(getConfigParams().getString(TextProperty.ABOUT_TITLE));
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.setNeutralButton(getConfigParams().getString(TextProperty.LICENSES_BUTTON),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showLicenseDialog();
                    }
                });

        // prevent other activities to receive searchKey to this activity
        builder.setOnKeyListener(DialogUtils.getSearchDeactivationKeyListener());
        AlertDialog alertDialog = builder.create();

        // add layout params to all buttons of dialog
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button posButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                Button neutralButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);

                // get layoutparams and set height to "fill parent". otherwise layout is missing completely.
                ViewGroup.LayoutParams posButtonLayoutParams = posButton.getLayoutParams();
                posButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

                ViewGroup.LayoutParams neutralButtonLayoutParams = neutralButton.getLayoutParams();
                neutralButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

                posButton.setLayoutParams(posButtonLayoutParams);
                neutralButton.setLayoutParams(neutralButtonLayoutParams);
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the license dialog.
     */
    private void showLicenseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getConfigParams().getString(TextProperty.LICENSES_HEADLINE));

        builder.setMessage(DialogUtils
                .htmlToSpanned(getConfigParams().getString(TextProperty.LICENSES_TEXT)));

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Handling the top-menu-button.
     *
     * @param view The clicked view.
     */
    public void menuButtonClick(View view) {
        hideOrShowTopMenu();
    }

    /**
     * Handling the menu background button.
     *
     * @param view The clicked view.
     */
    public void menuBackgroundButtonClick(View view) {
        hideOrShowTopMenu();
    }

    /**
     * Returns whether the top menu is open.
     *
     * @return <tt>true</tt> when the top menu is opened, <tt>false</tt>
     * otherwise.
     */
    protected boolean isTopMenuOpen() {
        LinearLayout topmenu = (LinearLayout) findViewById(R.id.topmenu);
        // Only VISIBLE counts as open. GONE and INVISIBLE both count as closed.
        return (topmenu.getVisibility() == View.VISIBLE);
    }

    /**
     * Helper method to hide or show the top menu depending of its current
     * state.
     */
    protected void hideOrShowTopMenu() {
        LinearLayout topmenu = (LinearLayout) findViewById(R.id.topmenu);
        Button menuBackground = (Button) findViewById(R.id.menubackgroundbutton);

        if (topmenu.getVisibility() == View.VISIBLE) {
            topmenu.setVisibility(View.GONE);
            menuBackground.setVisibility(View.GONE);
        } else {
            // The background button is shown with the menu and hidden with it, so a tap outside
            // the menu reaches menuBackgroundButtonClick and closes it.
            menuBackground.setVisibility(View.VISIBLE);
            topmenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Die Methode, die das Layout anlegt, auf das man dann klicken kann.
     */
    protected void startLayout() {

        HttpTalkerTask.Request request;

        try {
            // A non-public screen requests its menu only when verifyAuthenticated(true) passes. If
            // it does not, nothing is sent and no progress is shown from here.
            if (activitySpec.isPublicArea() || verifyAuthenticated(true)) {

                if (activitySpec.isPublicArea()) {
                    request = uriFactory.getNavigateAblePublicAreaRequest(getConfigParams(), activitySpec);
                    // Public-area requests go without credentials.
                    startHttpCommunication(new LinearSpaceActivityCallback(), null, request);
                } else {
                    request = uriFactory.getMenuRequest(getConfigParams(), activitySpec);

                    startHttpCommunication(new LinearSpaceActivityCallback(), getCredentials(), request);
                }

                showLoadingProgress();
            }
        } catch (Exception e) {
            Log.e(logTag, "Couldn't execute request.", e);
            showError(TextProperty.GENERIC_ERROR, true);
        }
    }

    protected URIFactory getUriFactory() {
        return uriFactory;
    }

    protected void setUriFactory(URIFactory uriFactory) {
        this.uriFactory = uriFactory;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored so that later getIntent() calls, including the one in onStart,
        // see it instead of the one that created the activity.
        this.setIntent(intent);
        clearUpdateVersion();
        this.setActivitySpec(extractBundleActivitySpec(this.getIntent()));
    }

    protected void setActivitySpec(ActivitySpec activitySpec) {
        this.activitySpec = activitySpec;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The spec is only replaced when the intent carries one. Otherwise the current spec is
        // kept.
        if (extractBundleActivitySpec(getIntent()) != null) {
            this.setActivitySpec(extractBundleActivitySpec(this.getIntent()));
        }
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // A refresh rebuilds the screen through the normal startLayout path, including the
        // authentication check.
        startLayout();
    }

    /**
     * Callback that displays the imprint.
     */
    private class ImprintDisplayCallback extends SimpleTalkerTaskCallbackImpl {
        private static final String logTag = "ui.ImprintDisplayCallback";

        public ImprintDisplayCallback() {
            super(false);
        }

        @Override
        public void onHttpResponse(Object object) {
            // Responses that arrive while the activity is finishing are dropped, so no dialog is
            // opened on a closing activity.
            if (!isFinishing()) {
                JSONObject json = (JSONObject) object;
                Log.v(logTag, json.toString());

                String imprintText;
                try {
                    imprintText = json.getJSONObject("data").getString("text");

                } catch (JSONException e) {
                    String errorMsg = "ERROR: cant parse Imprint from server.";
                    Log.e(logTag, errorMsg, e);

                    // If the imprint cannot be parsed, the connection-error text is shown inside
                    // the about dialog instead.
                    imprintText = getConfigParams().getString(TextProperty.MAIN_CONNECTION_ERROR);
                }

                dismissProgress();
                showAboutDialog(imprintText);
            }
        }
    }

    /**
     * Callback that displays the terms of use.
     */
    public class TermsofuseCallback extends SimpleTalkerTaskCallbackImpl {
        private static final String logTag = "ui.TermsofuseCallback";

        /**
         * A value indicating whether the user is able to choose or not.
         */
        protected boolean userMustAccept = true;

        /**
         * Initializes a new instance of this class.
         * @param theUserMustAccept A value indicating whether the user is able to choose or not
         */
        public TermsofuseCallback(boolean theUserMustAccept) {
            super(theUserMustAccept);
            userMustAccept = theUserMustAccept;
        }

        @Override
        public void onHttpResponse(Object object) {

            if (!isFinishing()) {
                JSONObject json = (JSONObject) object;

                Log.v(logTag, json.toString());

                String termsText;
                String termsVersion;
                try {
                    JSONObject termsJson = json.getJSONObject("terms");
                    termsText = termsJson.getString("text");
                    termsVersion = termsJson.getString("version");

                } catch (JSONException e) {
                    String errorMsg = "ERROR: cant parse Terms of Use from server.";
                    Log.e(logTag, errorMsg, e);

                    // If parsing fails, an error is shown and no terms dialog is opened.
                    dismissProgress();
                    showError(TextProperty.MAIN_CONNECTION_ERROR, true);
                    return;
                }

                dismissProgress();
                displayTermsofuse(termsText, termsVersion, userMustAccept);
            }
        }

    }

    /**
     * A simple callback for all main menu communications.
     */
    public class LinearSpaceActivityCallback extends TalkerTaskCallback {
        private static final String logTag = "ui.Callback";
        private final ProtocolUtils protocolUtils = ProtocolUtils.instance();

        @Override
        public void onError(int errorCode, Object object) {
            if (!isFinishing()) {
                JSONObject json = (JSONObject) object;
                String messageStr = protocolUtils.handleTalkerErrorAndGetMessage(
                        getConfigParams(), errorCode, json);

                dismissProgress();
                showError(messageStr, true);
            }
        }

        @Override
        public void onHttpResponse(Object object) {
            if (!isFinishing()) {
                Log.v("MainMenuCallback", "DefaultButton pressed !!!!");

                // Removing the secure-area flag here keeps it from leaking into later requests
                // built from the same spec. On an error response it is not removed.
                try {
                    if (activitySpec != null) {
                        if (activitySpec.getParameters() != null) {
                            if (activitySpec.getParameters().containsKey("refreshAfterSecureAreaTimeout")) {
                                activitySpec.getParameters().remove("refreshAfterSecureAreaTimeout");
                            }
                        }
                    }
                    JSONObject json = (JSONObject) object;

                    // The response is expected to wrap its content in a single top-level key, and
                    // struct is the value under whichever key the iterator yields first. An empty
                    // response throws NoSuchElementException, and a non-object first value throws
                    // JSONException. Both end in the parse error below.
                    JSONObject struct = json.getJSONObject(json.keys().next().toString());

                    // A logon response goes to performLogin as the whole object, not as struct,
                    // because performLogin reads "logonResponse" itself.
                    if (!json.has("logonResponse")) {
                        layout(struct);
                    } else {
                        performLogin(json);
                    }
                } catch (Exception e) {
                    Log.e(logTag, "ERROR: parsing json!", e);
                    showError(TextProperty.MAIN_PARSE_ERROR, true);
                } finally {
                    // Progress is dismissed after every response, including parse failures and the
                    // login path.
                    dismissProgress();
                }
            }
        }
    }

    /**
     * Performs the login.
     *
     * @param struct The struct JSON object.
     * @throws JSONException thrown when JSON parsing fails
     */
    public void performLogin(JSONObject struct) throws JSONException {
        JSONObject json = struct.getJSONObject("logonResponse");

        if (json.has("errorDialog")) {
            Confirmation conf = new Confirmation(
                    ((JSONObject) json.get("errorDialog")).getString("title"),
                    ((JSONObject) json.get("errorDialog")).getString("text"),
                    ((JSONObject) json.get("errorDialog")).getString("positiveButton"),
                    (((JSONObject) json.get("errorDialog")).has("negativeButton")) ?
                            ((JSONObject) json.get("errorDialog")).getString("negativeButton") : null);

            // Cancelling this dialog lays out the logonResponse object itself.
            showConfirmDialog(conf, json, null);
        } else {
            LoginPerformer loginPerformer = new LoginPerformer();
            String msisdn = json.getString("username");
            // The logon username is the server's "username" value with the prefix "eut;", e.g.
            // "12345" becomes "eut;12345".
            String username = "eut;" + msisdn;

            loginPerformer.onLogonResponse(getApp(), username, struct, true,
                    new LoginPerformer.LoginResultHandler() {
                        @Override
                        public void onLoginSuccess(boolean termsAcceptanceRequired) {
                            dismissProgress();
                            // Result code 4 is used when acceptance has to be given again by the
                            // user. Otherwise the same version is re-sent, and the result is set
                            // in onTermsOfUseAcceptanceSent.
                            if (termsAcceptanceRequired) {
                                if (termsOfUseHandler.acceptingTermsAgainIsNeeded()) {
                                    setResult(LoginActivity.ECCLOGIN_RESULT_ACCEPTING_TERMS_AGAIN_NECESSARY);
                                    finish();
                                } else {
                                    // only send same version to server to accept again
                                    termsOfUseHandler.sendTermsOfUseAcceptance(getApp(),
                                            LinearSpaceActivity.this);
                                    showProgress(null, TextProperty.DIALOG_LOADING_TEXT, false);
                                }
                            } else {
                                setResult(LoginActivity.ECCLOGIN_RESULT_SUCCESS);
                                finish();
                            }
                        }

                        @Override
                        public void onLoginError(LogonErrorCode errorCode, Throwable e,
                                                 int httpErrorCode, String customServerErrorMessage) {
                            // A server message takes precedence over the mapped error code.
                            if (!StringUtils.isNullOrEmpty(customServerErrorMessage)) {
                                showError(customServerErrorMessage, false);
                            } else {
                                dismissProgress();

                                // HTTP 401 and 403 are both reported as wrong credentials,
                                // whatever code the performer passed.
                                if (httpErrorCode == HttpURLConnection.HTTP_UNAUTHORIZED
                                        || httpErrorCode == HttpURLConnection.HTTP_FORBIDDEN) {
                                    errorCode = LogonErrorCode.ECCWrongCredentials;
                                }

                                showError(errorCode.getMessageTitle(), errorCode.getMessage(), false);
                            }
                        }
                    });
        }
    }

    /**
     * Layouts the given {@code JSONObject}.
     * 
     * @param struct Response from server. (Can also be of structure doLayout)
     */
    private void layout(JSONObject struct) {
        try {
            // BackAction should be taken out first
            extractBackActionIfAvailable(struct);
            extractScreensToUpdateOnNextDisplay(struct);

            // check if going to reuse a previous activity spec and if so -> perform back action to restore the activity
            if (struct.has("navigationInfo")) {
                ActivitySpec tmpAct = new ActivitySpec();
                tmpAct.setActivityType(ActivitySpec.ActivityType.decode(((JSONObject) struct
                        .get("navigationInfo")).getString("activityType")));
                tmpAct.setRefKey(((JSONObject) struct.get("navigationInfo")).getString("refKey"));

                // The redirect happens only when the target differs from the current spec in type
                // or ref key, is already on the navigation stack, and isReUseParent is false.
                // Otherwise the response is laid out here. A null ref key on the current spec
                // throws and ends in the parse error.
                if ((activitySpec.getActivityType() != tmpAct.getActivityType()
                            || !activitySpec.getRefKey().equals(tmpAct.getRefKey()))
                        && navigationContainsActivity(tmpAct) && !isReUseParent) {
                    goBackTo(tmpAct);
                    return;
                }
            }

            // enable or disable secureAreaTimer for next request?
            if (struct.has("secureAreaInfo")) {
                SecureTimer.getInstance().refreshTimer(
                        (JSONObject) struct.get("secureAreaInfo"));
                this.hasSecureAreaTimer = true;
            } else {
                SecureTimer.getInstance().refreshTimer(
                        null);
                this.hasSecureAreaTimer = false;
            }

            // forces a refresh of this screen on next resume
            if (struct.has("forceRefresh")) {
                this.forceRefresh = struct.getBoolean("forceRefresh");
            }

            // error dialog to be shown?
            if (struct.has("errorDialog")) {

                Confirmation conf = new Confirmation(
                        ((JSONObject) struct.get("errorDialog")).getString("title"),
                        ((JSONObject) struct.get("errorDialog")).getString("text"),
                        ((JSONObject) struct.get("errorDialog")).getString("positiveButton"),
                        (((JSONObject) struct.get("errorDialog")).has("negativeButton")) ?
                                ((JSONObject) struct.get("errorDialog")).getString("negativeButton") : null);

                // The error dialog replaces the layout. Its cancel button lays out this same
                // struct, and its confirm button leaves via the normal back handling.
                showConfirmDialog(conf, struct, null);

            } else {
                layoutManager.doLayout(this, struct, linearSpaceLayout);
            }

            // set the title in top menu
            String screenTitle = "";
            // Without a "title" key, the action bar text is set to an empty string.
            if (struct.has("title")) {
                screenTitle = struct.getString("title");
            }
            organizeTopMenu(screenTitle);

        } catch (Exception e) {
            Log.e(logTag, "Couldn't parse UI structure.", e);
            showError(TextProperty.MAIN_PARSE_ERROR, true);
        }
    }

    /**
     * Extracts the screens to refresh on their next display, if any, from json
     * and registers them at the application.
     * 
     * @param json JSONObject to extract the screens from
     */
    private void extractScreensToUpdateOnNextDisplay(JSONObject json) {
        try {
            if (json.has("screensToRefreshOnNextDisplay")) {
                JSONArray screensToUpdateOnNextDisplayJson = json.getJSONArray("screensToRefreshOnNextDisplay");

                if (screensToUpdateOnNextDisplayJson != null) {
                    List<NavigationInfo> screensToUpdateOnNextDisplayList = new ArrayList<NavigationInfo>();

                    // One malformed entry throws out of the loop before the list is handed to the
                    // app. In that case none of the entries are registered, not just the bad one.
                    for (int i = 0; i < screensToUpdateOnNextDisplayJson.length(); i++) {
                        JSONObject item = screensToUpdateOnNextDisplayJson.getJSONObject(i);
                        NavigationInfo navInfo = new NavigationInfo(
                                ActivitySpec.ActivityType.decode(item.getString("activityType")),
                                item.getString("refKey"));
                        screensToUpdateOnNextDisplayList.add(navInfo);
                    }

                    getApp().addScreenToRefresh(screensToUpdateOnNextDisplayList);
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Couldn't extractScreensToUpdateOnNextDisplay", e);
        }
    }

    /**
     * Extracts the backAction, if any, from json and setting it as member
     * variable.
     * 
     * @param json JSONObject to extract the backAction from
     */
    private void extractBackActionIfAvailable(JSONObject json) {
        try {
            // Reset first, so a response without "backAction" and a failed parse both leave no
            // stale back action from an earlier screen.
            this.backAction = null;
            // BackAction, if any, should be taken into account for back-button
            // Callback
            if (json.has("backAction")) {
                JSONObject backActionJson = json.getJSONObject("backAction");

                if (backActionJson != null) {
                    Confirmation confirmation = null;
                    NavigationInfo navigationInfo = null;

                    // Unlike errorDialog, a confirmation here requires negativeButton. If it is
                    // missing, the exception is caught below and backAction stays null, even when
                    // navigationInfo is valid.
                    if (backActionJson.has("confirmation")) {
                        JSONObject confirmationJson = backActionJson.getJSONObject("confirmation");
                        confirmation = new Confirmation(confirmationJson.getString("title"),
                                confirmationJson.getString("text"), confirmationJson.getString("positiveButton"),
                                confirmationJson.getString("negativeButton"));
                    }

                    if (backActionJson.has("navigationInfo")) {
                        JSONObject navigationInfoJson = backActionJson.getJSONObject("navigationInfo");

                        navigationInfo = new NavigationInfo(
                                ActivitySpec.ActivityType.decode(navigationInfoJson.getString("activityType")),
                                navigationInfoJson.getString("refKey"));
                    }

                    // A back action is only kept when it has a confirmation or a navigation
                    // target. An empty "backAction" object acts like none.
                    if (confirmation != null || navigationInfo != null) {
                        this.backAction = new BackAction(navigationInfo, confirmation);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Couldn't extract BackAction", e);
        }

    }

    @Override
    public void onTermsOfUseAcceptanceSent(boolean doneSuccessful) {
        dismissProgress();
        // Result code 1 means the login completed, and 3 means sending the acceptance failed. In
        // both cases the activity finishes.
        if (doneSuccessful) {
            setResult(LoginActivity.ECCLOGIN_RESULT_SUCCESS);
        } else {
            setResult(LoginActivity.ECCLOGIN_RESULT_EXIT);
        }
        finish();
    }

    @Override
    public void onTermsOfUseAcceptanceSendingFailed(String message) {
        this.dismissProgress();
        showError(message, false);
    }

}
