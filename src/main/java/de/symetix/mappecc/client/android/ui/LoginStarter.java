package de.symetix.mappecc.client.android.ui;

import android.view.View;

import de.symetix.mappecc.client.android.auth.LoginPerformer;
import de.symetix.mappecc.client.android.helper.LogonErrorCode;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;
import de.symetix.mappecc.util.StringUtils;

/**
 * Controls the start of a login process due to an onclick event.
 */
public class LoginStarter implements View.OnClickListener {
    /**
     * The login performer. Is reused between the activity sessions. (controls
     * the session timing)
     */
    private LoginPerformer loginPerformer;

    /**
     * The activity which initiates the OnClick event.
     */
    private LoginActivity loginActivity;

    /**
     * Constructor with arguments.
     */
    public LoginStarter(final LoginPerformer loginPerformer,
            final LoginActivity loginActivity) {
        this.loginPerformer = loginPerformer;
        this.loginActivity = loginActivity;
    }

    /**
     * Starts the login with the entered credentials when the login view is
     * clicked.
     */
    @Override
    public void onClick(final View v) {
        String userName = loginActivity.getUsernameInput();
        String password = loginActivity.getPasswordInput();
        // Null and empty inputs are rejected locally, without calling the login performer.
        if (StringUtils.isNullOrEmpty(userName)
                || StringUtils.isNullOrEmpty(password)) {
            loginActivity.onLoginError(LogonErrorCode.ECCEmptyCredentials,
                    new IllegalStateException(
                            "Username and/or password empty."), TalkerTaskCallback.UNKNOWN_ERROR, null);
        } else {
            // The "eup;" prefix is added only here, after the emptiness check, so a blank user
            // name never reaches the performer in prefixed form.
            loginPerformer.performPermanentLogin(loginActivity.getApp(),
                    "eup;" + userName, password,
                    loginActivity.isStayLoggedInChecked(), loginActivity);
            // Progress is shown after the login call has been started.
            loginActivity.showExecutingProgress();
        }
    }

    public LoginPerformer getLoginPerformer() {
        return loginPerformer;
    }

    public LoginActivity getLoginActivity() {
        return loginActivity;
    }
}
