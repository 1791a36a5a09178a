/*
 * Drives LoginActivityWithPublicAreaLink under Robolectric through AppTest's launch and host
 * helpers. The first test enables the ECC login mask and the phone number filter in the shared
 * ConfigParams before building the activity, then types into the username field. The second
 * follows navigation from the login page to a public area page and back.
 */
package de.symetix.mappecc.client.android.ui;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.AppTest;
import de.symetix.mappecc.client.android.R;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.contract.UiProperty;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTest {

	@Test
	public void phoneNumberFilterKeepsOnlyDigitsAndWritesTheNationalNumberWhenTheFieldIsLeft() {
		ConfigParams config = ((AndroidClientApp) RuntimeEnvironment.getApplication()).getConfigParams();
		config.setParameter(UiProperty.DISPLAY_ECC_LOGIN_MASK, "true");
		config.setParameter(UiProperty.LOGIN_PERIOD, "1209600");
		config.setParameter(UiProperty.ENABLE_ECC_PHONENUMBERFILTER, "true");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivityWithPublicAreaLink.class);
		// Opens the login view for a missing GSM signal, which holds the username and password
		// fields used below.
		intent.putExtra(LoginActivity.ECCLOGIN_VIEW_KEY, LoginActivity.ECCLOGIN_VIEW_NO_GSM_SIGNAL);
		LoginActivity login = Robolectric.buildActivity(LoginActivityWithPublicAreaLink.class, intent).setup().get();
		EditText user = (EditText) login.findViewById(R.id.username);
		EditText password = (EditText) login.findViewById(R.id.password);

		// Non-digits are dropped as text is set: "abc" leaves nothing, and "0171-23" keeps only
		// its digits.
		user.setText("abc");
		assertEquals("", user.getText().toString());
		user.setText("0171-23");
		assertEquals("017123", user.getText().toString());

		// Each spelling (with +49, with 0049, without the leading zero, or already national)
		// becomes 01701234567. The rewrite only happens once focus moves to the password field.
		for (String typed : new String[] {"+49 170 1234567", "0049 170 1234567", "170/1234567", "01701234567"}) {
			user.requestFocus();
			user.setText(typed);
			password.requestFocus();
			assertEquals(typed, "01701234567", user.getText().toString());
		}
	}

	@Test
	public void goingBackToAScreenFromAPageAboveTheLoginPageStopsOnTheLoginPage() throws Exception {
		launch(null);
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.top().findViewById(R.id.password_forgotten_button).performClick();
		host.settle();
		assertEquals(NavigateAblePublicAreaActivity.class, host.top().getClass());

		// the page's backAction goes back to the main menu (result 666), which needs a logon first
		host.top().onBackPressed();
		// settle lets the navigation finish; the page reached is the login page, not the main
		// menu.
		host.settle();
		assertEquals(LoginActivityWithPublicAreaLink.class, host.top().getClass());
	}
}
