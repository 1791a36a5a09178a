/*
 * Checks the phone number and the numeric captcha answer typed into the login screen when a view
 * is clicked. If both are valid, it closes the login activity with a result that asks its caller
 * to start an MSISDN logon, and both values travel back in the result intent. On any invalid input
 * the activity shows its wrong-captcha-or-MSISDN dialog instead and stays open.
 */
package de.symetix.mappecc.client.android.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import de.symetix.mappecc.client.android.R;
import de.symetix.mappecc.util.StringUtils;

public class MsisdnLoginStarter implements View.OnClickListener {
    /**
     * The logging tag of this class.
     */
    private static final String LOGTAG = MsisdnLoginStarter.class
            .getSimpleName();

    private LoginActivity loginActivity;

    /**
     * Constructor with arguments.
     */
    public MsisdnLoginStarter(final LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onClick(final View v) {
        boolean inputValid = true;
        String msisdn = ((EditText) loginActivity.findViewById(R.id.msisdn))
                .getText().toString();
        String captchaAnswer = ((EditText) loginActivity
                .findViewById(R.id.captcha_answer)).getText().toString();
        // Stays 0 unless parsing succeeds, and it is only sent while inputValid is still true.
        int captchaAnswerInt = 0;
        if (StringUtils.isNullOrEmpty(msisdn)
                || StringUtils.isNullOrEmpty(captchaAnswer)) {
            inputValid = false;
        } else
            try {
                // A non-numeric answer such as "12a" throws here, is logged and marks the input
                // invalid, so the dialog is shown instead of a result.
                captchaAnswerInt = Integer.parseInt(captchaAnswer);
            } catch (Exception ex) {
                Log.e(LOGTAG, "Error while parsing captchaanswer to int", ex);
                inputValid = false;
            }
        if (inputValid) {
            Intent intent = new Intent();
            intent.putExtra("MSISDN", msisdn);
            intent.putExtra("CAPTCHA", captchaAnswerInt);
            loginActivity.showExecutingProgress();
            // The caller that started this activity for a result reads the extras under "MSISDN"
            // (a string) and "CAPTCHA" (an int).
            loginActivity.setResult(LoginActivity.ECCLOGIN_RESULT_START_MSISDN_LOGON,
                    intent);
            loginActivity.finish();
        } else {
            loginActivity.showWrongCaptchaOrMsisdnDialog();
        }
    }
}
