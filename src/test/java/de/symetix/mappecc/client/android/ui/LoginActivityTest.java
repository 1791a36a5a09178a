package de.symetix.mappecc.client.android.ui;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import de.symetix.mappecc.client.android.AppTest;
import de.symetix.mappecc.client.android.R;

import org.junit.Test;

public class LoginActivityTest extends AppTest {

	@Test
	public void goingBackToAScreenFromAPageAboveTheLoginPageStopsOnTheLoginPage() throws Exception {
		launch(null);
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.top().findViewById(R.id.password_forgotten_button).performClick();
		host.settle();
		assertEquals(NavigateAblePublicAreaActivity.class, host.top().getClass());

		// the page's backAction goes back to the main menu (result 666), which needs a logon first
		host.top().onBackPressed();
		host.settle();
		assertEquals(LoginActivityWithPublicAreaLink.class, host.top().getClass());
	}
}
