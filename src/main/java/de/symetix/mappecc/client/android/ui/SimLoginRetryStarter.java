/*
 * Click handler on the login screen that shows progress, sets the SIM-login retry result and
 * finishes the activity, handing that code back to the activity that started it for a result.
 */
package de.symetix.mappecc.client.android.ui;

import android.view.View;

public class SimLoginRetryStarter implements View.OnClickListener {

	private LoginActivity loginActivity;
	
	public SimLoginRetryStarter(LoginActivity loginActivity) {		
		this.loginActivity = loginActivity;
	}

	@Override
	public void onClick(View v) {
		loginActivity.showExecutingProgress();
		// result code requesting a new authentication attempt
		loginActivity.setResult(LoginActivity.ECCLOGIN_RESULT_SIMLOGIN_RETRY);
		loginActivity.finish();
	}

	LoginActivity getLoginActivity() {
		return loginActivity;
	}

}
