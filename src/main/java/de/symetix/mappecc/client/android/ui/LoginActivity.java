/*
 * Shows a login screen that either offers the credential form or hides it, and below it a failure
 * panel whose message and buttons depend on the view code in the launching intent. onCreate looks
 * that code up in a map of view builders; each builder fills in the error text and wires up retry,
 * phone-number-with-captcha or support-mail buttons. Login, terms-of-use, captcha and signal-check
 * results come back through the implemented callback interfaces. Each path ends by calling
 * setResult with one of the ECCLOGIN_RESULT codes and finishing, so the caller learns what
 * happened from that code alone.
 */
package de.symetix.mappecc.client.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.R;
import de.symetix.mappecc.client.android.auth.LoginPerformer;
import de.symetix.mappecc.client.android.ecclogin.CaptchaDisplay;
import de.symetix.mappecc.client.android.ecclogin.GsmSignalChecker;
import de.symetix.mappecc.client.android.ecclogin.MsisdnCaptchaRetriever;
import de.symetix.mappecc.client.android.ecclogin.SignalCheckCallback;
import de.symetix.mappecc.client.android.helper.LogonErrorCode;
import de.symetix.mappecc.client.android.helper.ProtocolUtils;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;
import de.symetix.mappecc.client.android.remote.URIFactory;
import de.symetix.mappecc.client.android.tou.TermsOfUseHandler;
import de.symetix.mappecc.client.android.tou.TermsOfUseResultHandler;
import de.symetix.mappecc.contract.TextProperty;
import de.symetix.mappecc.contract.UiProperty;
import de.symetix.mappecc.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity
        implements LoginPerformer.LoginResultHandler, TermsOfUseResultHandler, CaptchaDisplay, SignalCheckCallback {

    public static final String ECCLOGIN_VIEW_KEY = "ECCLOGINVIEW";
    public static final String ECCLOGIN_PARAMETER_ERRORMESSAGE = "ERRORMESSAGE";
    public static final String ECCLOGIN_PARAMETER_CAPTCHA = "CAPTCHA";
    public static final String ECCLOGIN_PARAMETER_MSISDN = "MSISDN";

    /**
     * Codes handed to setResult before finish(); the caller tells success, error, exit and the
     * retry and terms-of-use cases apart by these values.
     */
    public static final int ECCLOGIN_RESULT_SUCCESS = 1;
    public static final int ECCLOGIN_RESULT_ERROR = 2;
    public static final int ECCLOGIN_RESULT_EXIT = 3;
    public static final int ECCLOGIN_RESULT_ACCEPTING_TERMS_AGAIN_NECESSARY = 4;
    public static final int ECCLOGIN_RESULT_SIMLOGIN_RETRY = 5;
    public static final int ECCLOGIN_RESULT_START_MSISDN_LOGON = 6;

    /**
     * Keys of the viewBuilder map: the int sent under ECCLOGIN_VIEW_KEY picks which builder fills
     * the failure panel.
     */
    public static final int ECCLOGIN_VIEW_NO_GSM_SIGNAL = 100;
    public static final int ECCLOGIN_VIEW_SIM_NOT_READABLE = 101;
    public static final int ECCLOGIN_VIEW_UNKNOWN_SIM = 102;
    public static final int ECCLOGIN_VIEW_SMS_TIMEOUT = 103;

    public static final int ECCLOGIN_ACTIVITY_CODE = 1990;

    /**
     * Seconds in one day (24 * 60 * 60), used to turn the configured login period into days.
     */
    private static final int DAY_IN_S = 86400;

    /**
     * Stays false until onSignalStrengthReceived reports the signal check, so a click on the
     * public-area buttons before then passes false.
     */
    boolean isSmsCapable = false;

    private LoginPerformer loginPerformer = LoginPerformer.getInstance();

    private TermsOfUseHandler termsOfUseHandler = TermsOfUseHandler.instance();
    private final ProtocolUtils protocolUtils = ProtocolUtils.instance();
    private final URIFactory uriFactory = URIFactory.instance();
    private final MsisdnCaptchaRetriever msisdnCaptchaRetriever = new MsisdnCaptchaRetriever(this);

    /**
     * Holds one builder per ECCLOGIN_VIEW code; it is filled in the constructor and only read in
     * onCreate.
     */
    private final Map<Integer, LoginViewBuilder> viewBuilder;

    /**
     * The builders only keep a reference to this activity here; they touch views only in
     * buildView, which onCreate calls after setContentView.
     */
    public LoginActivity() {
        LoginViewBuilder wlanOnlyLoginViewBuilder = new WifiOnlyLoginViewBuilder(this);
        LoginViewBuilder simNotReadableLoginViewBuilder = new SimNotReadableLoginViewBuilder(this);
        LoginViewBuilder unknownSimViewBuilder = new UnknownSimViewBuilder(this);
        LoginViewBuilder smsTimeoutViewBuilder = new SmsTimeoutViewBuilder(this);

        viewBuilder = new HashMap<Integer, LoginViewBuilder>();
        viewBuilder.put(ECCLOGIN_VIEW_NO_GSM_SIGNAL, wlanOnlyLoginViewBuilder);
        viewBuilder.put(ECCLOGIN_VIEW_SIM_NOT_READABLE, simNotReadableLoginViewBuilder);
        viewBuilder.put(ECCLOGIN_VIEW_UNKNOWN_SIM, unknownSimViewBuilder);
        viewBuilder.put(ECCLOGIN_VIEW_SMS_TIMEOUT, smsTimeoutViewBuilder);
    }

    @Override
    public void onBackPressed() {
        // Pressing back reports EXIT rather than a plain cancel, so the caller sees the same code
        // as a refused terms acceptance.
        setResult(ECCLOGIN_RESULT_EXIT);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (isEccLoginEnabled()) {
            createEccLoginPanel();
        } else {
            ((LinearLayout) findViewById(R.id.loginmask_layout)).setVisibility(View.GONE);
        }

        // getInt returns 0 when the key is missing, and 0 has no builder, so the error text then
        // keeps its layout default.
        int viewType = getIntent().getExtras().getInt(ECCLOGIN_VIEW_KEY);
        if (viewBuilder.containsKey(viewType)) {
            TextView errorTextView = (TextView) findViewById(R.id.smsfailure_errortext);
            // buildView also shows and wires buttons as a side effect; the returned string is only
            // the message text.
            errorTextView.setText(viewBuilder.get(viewType).buildView());
        }

        ((LinearLayout) findViewById(R.id.smsfailure_layout)).setVisibility(View.VISIBLE);

        // check gsm signal
        GsmSignalChecker gsmSignalChecker = GsmSignalChecker.instance();
        // The result arrives later through onSignalStrengthReceived, which only updates
        // isSmsCapable.
        gsmSignalChecker.startSignalCheckForTextMessages(this, this, getConfigParams());

        setFocusedStyleForTextInputs();
        setPhoneNumberFilter();
    }

    private void createEccLoginPanel() {
        // button for "forgotten password"
        Button passwordForgottenButton = (Button) findViewById(R.id.password_forgotten_button);
        // Each flag counts as on only when the config string is exactly "true"; null, empty or
        // "TRUE" count as off.
        boolean passwordForgottenEnabled = Boolean.TRUE.toString()
                .equals(getConfigParams().getString(UiProperty.SHOW_ECC_PASSWORDFORGOTTEN));
        boolean eccRegistrationEnabled = Boolean.TRUE.toString()
                .equals(getConfigParams().getString(UiProperty.SHOW_ECC_REGISTRATION));

        if (passwordForgottenEnabled) {
            passwordForgottenButton.setVisibility(View.VISIBLE);
            passwordForgottenButton.setOnClickListener(navigateAblePublicAreaActivityStarter(true)
            );
        } else {
            passwordForgottenButton.setVisibility(View.GONE);
        }

        // button for registration
        Button registerButton = (Button) findViewById(R.id.password_register_button);

        if (eccRegistrationEnabled) {
            registerButton.setVisibility(View.VISIBLE);
            registerButton.setOnClickListener(navigateAblePublicAreaActivityStarter(false));
        } else {
            registerButton.setVisibility(View.GONE);
        }

        // When either public-area button is hidden, the account hint label gets the fallback text
        // instead of its layout default.
        if (!passwordForgottenEnabled || !eccRegistrationEnabled) {
            TextView stayLoggedInTextView = (TextView) findViewById(R.id.eccaccounthint_label);
            stayLoggedInTextView.setText(getConfigParams().getString(TextProperty.FALLBACK_ECCACOUNTHINT));
        }

        // toggle button + label for "stay logged in"
        ToggleButton stayLoggedInButton = (ToggleButton) findViewById(R.id.stay_logged_in_button);
        TextView stayLoggedInTextView = (TextView) findViewById(R.id.stay_logged_in_label);
        if (Boolean.TRUE.toString().equals(getConfigParams().getString(UiProperty.SHOW_ECC_STAYLOGGEDIN))) {
            stayLoggedInButton.setVisibility(View.VISIBLE);
            stayLoggedInTextView.setVisibility(View.VISIBLE);
        } else {
            stayLoggedInButton.setVisibility(View.GONE);
            stayLoggedInTextView.setVisibility(View.GONE);
        }

        Button loginButton = (Button) findViewById(R.id.login_button);
        // LoginStarter gets the loginPerformer held at this moment, so a replacement set later
        // through setLoginPerformer does not reach this button.
        loginButton.setOnClickListener(new LoginStarter(loginPerformer, this));

        // Integer division truncates the configured seconds to whole days: 1209600 / 86400 = 14,
        // while 100000 gives 1. A non-numeric config value makes parseInt throw
        // NumberFormatException here.
        int stayLoggedPeriodInSeconds = Integer.parseInt(
                getConfigParams().getString(UiProperty.LOGIN_PERIOD)) / DAY_IN_S;
        String stayLoggedPeriodInDays = String.format(
                getResources().getString(R.string.texts_0_stayloggedin_label),
                Integer.toString(stayLoggedPeriodInSeconds));
        // The label text is set even when the toggle and label were hidden above.
        stayLoggedInTextView.setText(stayLoggedPeriodInDays);

    }

    /**
     * The flag tells the started activity which flow to show; true is used for the
     * password-forgotten button and false for registration.
     */
    private View.OnClickListener navigateAblePublicAreaActivityStarter(final boolean isPasswordForgotten) {

        return new View.OnClickListener() {

            @Override
            public void onClick(View source) {
                Intent intent = new Intent(getApplicationContext(), NavigateAblePublicAreaActivity.class);

                // isSmsCapable is read when the button is clicked, not when the listener is built,
                // so it reflects any signal result received since onCreate.
                intent.putExtra("isSmsCapable", isSmsCapable);
                intent.putExtra("isPasswordForgotten", isPasswordForgotten);

                // Whatever result code the public area returns passes through onActivityResult
                // below.
                startActivityForResult(intent, 1);
            }
        };
    }

    private boolean isEccLoginEnabled() {
        return Boolean.TRUE.toString()
                .equals(getConfigParams().getString(UiProperty.DISPLAY_ECC_LOGIN_MASK));
    }

    @Override
    public void onLoginSuccess(boolean termsAcceptanceRequired) {
        dismissProgress();
        if (termsAcceptanceRequired) {
            if (termsOfUseHandler.acceptingTermsAgainIsNeeded()) {
                setResult(ECCLOGIN_RESULT_ACCEPTING_TERMS_AGAIN_NECESSARY);
                finish();
            } else {
                termsOfUseHandler.sendTermsOfUseAcceptance(getApp(), this);
                showProgress(null, TextProperty.DIALOG_LOADING_TEXT, false);
            }
        } else {
            setResult(ECCLOGIN_RESULT_SUCCESS);
            finish();
        }
    }

    @Override
    public void onLoginError(LogonErrorCode errorCode, Throwable t, int httpTalkerTaskErrorCode,
            String customServerErrorMessage) {
        dismissProgress();
        LogonErrorCode logonErrorCode = errorCode;
        if (StringUtils.isNullOrEmpty(customServerErrorMessage) || httpTalkerTaskErrorCode == TalkerTaskCallback.AUTHENTICATION_FAILED) {
            if (httpTalkerTaskErrorCode == TalkerTaskCallback.AUTHENTICATION_FAILED || httpTalkerTaskErrorCode == TalkerTaskCallback.FORBIDDEN) {
                logonErrorCode = LogonErrorCode.ECCWrongCredentials;
            }
            showError(logonErrorCode.getMessageTitle(), logonErrorCode.getMessage(), false);
        } else {
            showError(customServerErrorMessage, false);
        }
    }

    @Override
    public void onTermsOfUseAcceptanceSent(boolean serverSuccess) {
        dismissProgress();
        // A server that rejects the acceptance makes the caller treat it like a back press.
        setResult(serverSuccess ? ECCLOGIN_RESULT_SUCCESS : ECCLOGIN_RESULT_EXIT);
        finish();
    }

    @Override
    public void onTermsOfUseAcceptanceSendingFailed(String message) {
        // Unlike a rejected acceptance, a failed send keeps the activity open with an error so the
        // user can try again.
        dismissProgress();
        showError(message, false);
    }

    public boolean isStayLoggedInChecked() {
        return ((ToggleButton) findViewById(R.id.stay_logged_in_button)).isChecked();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only an empty field is prefilled, so text the user typed survives leaving and returning
        // to the screen.
        if (StringUtils.isNullOrEmpty(getUsernameInput())) {
            getUsernameField().setText(
                    ((AndroidClientApp) getApplicationContext()).getConfigParams().getEccUserName()
            );
        }
    }

    private EditText getUsernameField() {
        return ((EditText) findViewById(R.id.username));
    }

    private EditText getPasswordField() {
        return ((EditText) findViewById(R.id.password));
    }

    public String getUsernameInput() {
        return getUsernameField().getText().toString();
    }

    public String getPasswordInput() {
        return getPasswordField().getText().toString();
    }

    public Button getRetryButton() {
        return (Button) findViewById(R.id.smsfailure_retry_button);
    }


    public Button getSendMailButton() {
        return (Button) findViewById(R.id.smsfailure_send_mail_button);
    }

    /**
     * Called once the captcha image is loaded; re-enables the retry button that
     * SimNotReadableLoginViewBuilder made unclickable, so the phone-number login can only start
     * with a captcha on screen.
     */
    @Override
    public void renderCaptchaComponent(Bitmap bitmap) {
        ((ProgressBar) findViewById(R.id.captcha_progress)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.smsfailure_msisdn_captcha_layout)).setVisibility(View.VISIBLE);

        ImageView imageView = (ImageView) findViewById(R.id.captcha_image);
        imageView.setImageBitmap(bitmap);
        getRetryButton().setClickable(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A page above asking to go back to a screen (666) stops here on the login page (1337).
        int resCode = resultCode;
        // So does a public page's confirmed action (2), e.g. a new password sent: the user logs on here.
        if (resCode == RESULT_GO_TO_ACTREF || resCode == RESULT_CODE_BOOKING_CONFIRMED) {
            // Both codes are rewritten before the base class handles them, so these results end at
            // this page.
            resCode = STOP_ON_ECC_LOGINPAGE;
        }
        super.onActivityResult(requestCode, resCode, data);

    }

    @Override
    public void onCaptchaRetrieveError(int errorCode, Object json) {
        super.showError(LogonErrorCode.Unknown.getMessage(), true);
    }

    public void showWrongCaptchaOrMsisdnDialog() {
        super.showError(TextProperty.MSISDN_CAPTCHA_INPUT_NOT_VALID, false);
    }

    /**
     * Starts an asynchronous captcha request handled by msisdnCaptchaRetriever, which was built
     * with this activity as its CaptchaDisplay.
     */
    private void reloadCaptcha() {
        HttpTalkerTask.Request request = uriFactory.getMsisdnCaptchaRequest(getConfigParams());
        protocolUtils.executeRequest(msisdnCaptchaRetriever, null, getApp(), request);
    }

    /**
     * Package-private setters that replace the singletons taken at field initialization.
     */
    void setLoginPerformer(LoginPerformer loginPerformer) {
        this.loginPerformer = loginPerformer;
    }

    void setTermsOfUseHandler(TermsOfUseHandler termsOfUseHandler) {
        this.termsOfUseHandler = termsOfUseHandler;
    }

    @Override
    public void onSignalStrengthReceived(boolean hasSignalForTextMessages) {
        isSmsCapable = hasSignalForTextMessages;

    }

    /**
     * Shown for ECCLOGIN_VIEW_NO_GSM_SIGNAL: shows the no-GSM message and a retry button that
     * starts the SIM login again.
     */
    class WifiOnlyLoginViewBuilder extends LoginViewBuilder {

        public WifiOnlyLoginViewBuilder(LoginActivity loginActivity) {
            super(loginActivity);
        }

        @Override
        public String buildView() {
            Button retryButton = loginActivity.getRetryButton();
            String errorText = getConfigParams().getString(TextProperty.NO_GSM_ERROR);
            View.OnClickListener retryButtonListener = new SimLoginRetryStarter(loginActivity);
            retryButton.setOnClickListener(retryButtonListener);
            retryButton.setVisibility(View.VISIBLE);
            return errorText;
        }
    }

    /**
     * Shown for ECCLOGIN_VIEW_SIM_NOT_READABLE: shows the phone-number input area and fetches a
     * captcha, with the retry button starting the phone-number login.
     */
    class SimNotReadableLoginViewBuilder extends LoginViewBuilder {

        public SimNotReadableLoginViewBuilder(LoginActivity loginActivity) {
            super(loginActivity);
        }

        @Override
        public String buildView() {
            Button retryButton = loginActivity.getRetryButton();
            // Clicks are blocked until renderCaptchaComponent has shown a captcha; the listener is
            // attached now but cannot fire before then.
            retryButton.setClickable(false);
            LinearLayout msisdnLayout = (LinearLayout) loginActivity.findViewById(R.id.smsfailure_msisdn_layout);
            msisdnLayout.setVisibility(View.VISIBLE);
            String errorText = getConfigParams().getString(TextProperty.SIMCARD_NOT_AVAILABLE);
            View.OnClickListener retryButtonListener = new MsisdnLoginStarter(loginActivity);
            retryButton.setOnClickListener(retryButtonListener);
            retryButton.setVisibility(View.VISIBLE);
            loginActivity.reloadCaptcha();

            return errorText;
        }
    }

    /**
     * Shown for ECCLOGIN_VIEW_UNKNOWN_SIM: shows the message the caller passed under
     * ECCLOGIN_PARAMETER_ERRORMESSAGE and adds no buttons.
     */
    class UnknownSimViewBuilder extends LoginViewBuilder {

        public UnknownSimViewBuilder(LoginActivity loginActivity) {
            super(loginActivity);
        }

        @Override
        public String buildView() {
            return loginActivity.getIntent().getExtras().getString(ECCLOGIN_PARAMETER_ERRORMESSAGE);
        }

    }

    /**
     * Shown for ECCLOGIN_VIEW_SMS_TIMEOUT: the message gets stronger with each SMS timeout,
     * counted on the application object across launches of this activity.
     */
    class SmsTimeoutViewBuilder extends LoginViewBuilder {

        public SmsTimeoutViewBuilder(LoginActivity loginActivity) {
            super(loginActivity);
        }

        @Override
        public String buildView() {

            boolean eMailActive;
            // Mail support counts as available only for a non-null, non-empty support address.
            if (getConfigParams().getString(UiProperty.SUPPORT_EMAIL_ADDRESS) != null
                    && !"".equals(getConfigParams().getString(UiProperty.SUPPORT_EMAIL_ADDRESS))) {
                eMailActive = true;
            } else {
                eMailActive = false;
            }

            String errorText;

            // Count 0 gives the first message and 1 the second, both with a retry button; 2 and
            // above give the third message and the mail button instead of a retry.
            if (loginActivity.getApp().getSmsLoginRetryCount() == 0) {
                errorText = getConfigParams().getString(TextProperty.FIRST_SMS_TIMEOUT_ERROR);
                displayRetryButtonAndDefineAction();
            } else if (loginActivity.getApp().getSmsLoginRetryCount() == 1) {
                errorText = getConfigParams().getString(TextProperty.SECOND_SMS_TIMEOUT_ERROR);
                displayRetryButtonAndDefineAction();
            } else {
                errorText = getConfigParams().getString(TextProperty.THIRD_SMS_TIMEOUT_ERROR);
                Button sendMailButton = loginActivity.getSendMailButton();
                View.OnClickListener sendMailButtonListener = new SendMailToSupportStarter(loginActivity);
                sendMailButton.setOnClickListener(sendMailButtonListener);
                if (eMailActive) {
                    sendMailButton.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the button's space in the layout, unlike GONE.
                    sendMailButton.setVisibility(View.INVISIBLE);
                }

            }

            // Incremented on every build, so the third timeout screen and each one after it show
            // the mail option.
            loginActivity.getApp().incrementSmsLoginRetryCount();

            return errorText;
        }

        private void displayRetryButtonAndDefineAction() {
            Button retryButton = loginActivity.getRetryButton();
            View.OnClickListener retryButtonListener = new SimLoginRetryStarter(loginActivity);
            retryButton.setOnClickListener(retryButtonListener);
            retryButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Each subclass returns the error text for its view code and may show and wire buttons of the
     * activity while doing so.
     */
    abstract class LoginViewBuilder {
        protected LoginActivity loginActivity;

        public LoginViewBuilder(LoginActivity loginActivity) {
            this.loginActivity = loginActivity;
        }

        public abstract String buildView();

    }

    /**
     * Each input gets the focus background only if the layout contains it; a missing view is
     * skipped.
     */
    private void setFocusedStyleForTextInputs() {
        EditText etUsername = (EditText) this.findViewById(R.id.username);
        if (etUsername != null) {
            etUsername.setBackgroundResource(R.drawable.inputtext_focus_style);
        }

        EditText etPassword = (EditText) this.findViewById(R.id.password);
        if (etPassword != null) {
            etPassword.setBackgroundResource(R.drawable.inputtext_focus_style);
        }

        EditText etMSISDN = (EditText) this.findViewById(R.id.msisdn);
        if (etMSISDN != null) {
            etMSISDN.setBackgroundResource(R.drawable.inputtext_focus_style);
        }

        EditText etCaptcha = (EditText) this.findViewById(R.id.captcha_answer);
        if (etCaptcha != null) {
            etCaptcha.setBackgroundResource(R.drawable.inputtext_focus_style);
        }
    }

    /**
     * With the filter config set to "true", the username field takes digits only and is rewritten
     * to a national number when it loses focus; otherwise it only loses spaces on focus loss.
     */
    private void setPhoneNumberFilter() {
        final EditText etUsername = (EditText) this.findViewById(R.id.username);
        if (etUsername != null) {
            if (Boolean.TRUE.toString().equals(
                    getConfigParams().getString(UiProperty.ENABLE_ECC_PHONENUMBERFILTER))) {
                etUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
                InputFilter filter = new InputFilter() {

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                            int dend) {
                        // Keeps only the ASCII digits 0-9 of the inserted text: pasting "+49 170"
                        // inserts "49170". Returning an empty string drops the insertion entirely.
                        String validUsername = "";

                        for (int i = start; i < end; i++) {
                            String charToCheck = String.valueOf(source.charAt(i));
                            Pattern p = Pattern.compile("^[0-9]*$");
                            Matcher m = p.matcher(charToCheck);
                            boolean valid = m.matches();
                            if (valid) {
                                validUsername += charToCheck;
                            }
                        }
                        return validUsername;
                    }
                };
                etUsername.setFilters(new InputFilter[] {
                        filter
                });
                // Reformat phone number
                etUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Each rewrite yields text starting with "01", which none of the later
                        // prefixes match, so at most one rewrite applies. Examples: "1701234"
                        // becomes "01701234", and "00491701234", "0491701234" and "491701234" all
                        // become "01701234".
                        if (!hasFocus) {
                            String username = etUsername.getText().toString();
                            if (username.startsWith("1")) {
                                username = "01" + username.substring(1);
                            }
                            if (username.startsWith("001") || username.startsWith("491")) {
                                username = "01" + username.substring(3);
                            }
                            if (username.startsWith("0491")) {
                                username = "01" + username.substring(4);
                            }
                            if (username.startsWith("00491")) {
                                username = "01" + username.substring(5);
                            }
                            etUsername.setText(username);
                        }
                    }
                });
            } else {
                etUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // Removes ASCII spaces only; other whitespace stays.
                            String username = etUsername.getText().toString().replace(" ", "");
                            etUsername.setText(username);
                        }
                    }
                });
            }
        }

    }
}
