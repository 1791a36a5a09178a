/*
 * Opens server-built pages from the main menu and checks what each page shows and what it sends
 * back. The tests cover every item type on the showcase page; back, home and named navigation with
 * the app's navigation stack; booking and exit; and recharge by cash code. Helpers find views by
 * caption through the host, type keys through an input connection, and compare the last logged
 * request with the exact expected string.
 */
package de.symetix.mappecc.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import de.symetix.mappecc.client.android.ui.TestableMainMenuActivity;

import java.util.List;

import org.junit.Test;

import selfcare.SelfCareServer;

/**
 * Server-driven pages: every item type, navigation, Execute actions and recharge.
 */
public class PagesTest extends AppTest {

	private static final String PROCESSES = "/processes/android/2.5.0/basego/" + MSISDN + "/";

	@Test
	public void showcaseShowsEveryItemTypeAndSendsItsInputs() throws Exception {
		openMainMenu();
		// Each caption must be among the showcase page's texts. The answer to the options question
		// stays hidden until that question is tapped.
		host.tap("All item types");
		for (String shown : new String[] {"A page with every kind of item.", "Show the options", "Tariff", "Standard",
				"Price: 4.99 EUR", "Offer ends soon", "300 of 1024 MB used", "Single attribute, no button", "Nickname",
				"[How we greet you]", "[4 digits]", "Send me the newsletter", "English", "Plus",
				"[Code from the picture]", "How do I recharge?", "Hotline", "[Cash code]", "Save"}) {
			assertTrue(shown + " in " + host.texts(), host.texts().contains(shown));
		}
		assertFalse(host.texts().contains("Open the options and tap Book."));
		// The volume bar takes the used and total values 300 and 1024 as its progress and max.
		ProgressBar volume = host.views(ProgressBar.class).get(0);
		assertEquals(300, volume.getProgress());
		assertEquals(1024, volume.getMax());
		// The first web item loads a URL on the configured server port, and the second is loaded
		// as HTML data.
		List<WebView> html = host.views(WebView.class);
		assertEquals("http://127.0.0.1:" + SelfCareServer.configuredPort() + "/info.html",
				shadowOf(html.get(0)).getLastLoadedUrl());
		assertTrue(shadowOf(html.get(1)).getLastLoadDataWithBaseURL().data.contains("<b>12.50 EUR</b>"));

		Activity first = host.top();
		field("Nickname").requestFocus();
		field("Nickname").setText("Ally");
		// Moving focus to PIN after editing Nickname replaces the top activity, yet the typed
		// nickname carries over into the new one.
		field("PIN").requestFocus();
		host.settle();
		assertNotSame(first, host.top());
		assertEquals("Ally", field("Nickname").getText().toString());
		// The PIN field is a password text field.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field("PIN").getInputType());

		field("PIN").setText("1234");
		// The request below shows these inputs as newsletter=true, language=de and tariff=max.
		host.tap("OFF");
		((Spinner) host.top().findViewById(R.id.dropDownItem)).setSelection(1);
		host.tap("Max");
		host.tap("How do I book an option?");
		assertTrue(host.texts().contains("Open the options and tap Book."));
		assertFalse(host.texts().contains("Open Recharge in the main menu and enter the code of your cash card."));
		// The captcha answer is read right before saving and typed into the captcha field.
		String captcha = host.server.lastCaptchaAnswer();
		((EditText) host.top().findViewById(R.id.captchaInputText)).setText(captcha);
		host.tap("Save");

		// The saved values plus smsCapable=true go out as one form POST for the SIM user. The
		// reply dialog then leads back to a main menu that greets the new nickname.
		assertEquals("POST " + PROCESSES + "Menu/showcase nickname=Ally&pin=1234&newsletter=true&language=de&tariff=max"
				+ "&captcha=" + captcha + "&smsCapable=true user=sim;" + SIM, lastRequest());
		assertTrue(host.screen(), host.screen().startsWith("Saved\nNickname: Ally\nNewsletter: true\nLanguage: Deutsch"));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.texts().contains("Welcome, Ally"));
	}

	@Test
	public void pagesOpenAndGoBackByBackActionHomeAndToANamedScreen() throws Exception {
		openMainMenu();
		host.tap("Settings");
		// Back on the settings page asks for confirmation: Stay keeps the page and Leave returns
		// to the main menu.
		host.top().onBackPressed();
		host.settle();
		assertEquals("Leave settings?\nChanges you did not save are lost.\nLeave\nStay", host.screen());
		host.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.screen(), host.texts().contains("Send me the newsletter"));
		host.top().onBackPressed();
		host.settle();
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());

		host.tap("All item types");
		host.tap("Show the options");
		assertTrue(host.screen(), host.texts().contains("Bookable options"));
		// Both the home button and a Home item reset the navigation stack to the main menu alone.
		host.top().findViewById(R.id.home_button).performClick();
		host.settle();
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());
		assertEquals("main ", ((AndroidClientApp) host.app).navigationSupportStackToString());

		host.tap("All item types");
		host.tap("Home");
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());
		assertEquals("main ", ((AndroidClientApp) host.app).navigationSupportStackToString());
	}

	@Test
	public void homeGoesBackToTheConfiguredInitialMenu() throws Exception {
		// With showcase as the initial menu, the home button leaves only showcase on the stack.
		data.setProperty("config.ui.init_menu", "showcase");
		openMainMenu();
		host.tap("Home");
		host.tap("Book options");
		host.top().findViewById(R.id.home_button).performClick();
		host.settle();
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());
		assertEquals("showcase ", ((AndroidClientApp) host.app).navigationSupportStackToString());
	}

	@Test
	public void bookingExecutesOnTheServerAndTheRefreshedMainMenuShowsIt() throws Exception {
		openMainMenu();
		host.tap("Book options");
		tapOption("Data 5 GB");
		host.tap("Cancel");
		// After Cancel, the options page has been requested twice.
		assertEquals(2, host.server.requests().stream().filter(r -> r.startsWith("GET " + PROCESSES + "Options/options")).count());
		tapOption("Data 5 GB");
		host.tap("Book now");
		// The booking is its own POST. The confirmation shows the new balance, which the main menu
		// then shows too.
		assertEquals("POST " + PROCESSES + "Options/book_data5 option=data5 user=sim;" + SIM, lastRequest());
		assertEquals("Booking confirmed\nData 5 GB is booked.\nNew balance: 2.51 EUR\nOK", host.screen());
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.texts().contains("2.51 EUR"));
		assertTrue(host.screen(), host.texts().contains("Booked options: Data 1 GB, Data 5 GB"));

		host.tap("Book options");
		tapOption("EU roaming");
		host.tap("Book now");
		// EU roaming fails because the balance is too low. The option page stays open and the
		// server balance stays at 251 cents.
		assertTrue(host.screen(), host.screen().startsWith("Booking failed\nYour balance is too low for this option."));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.screen(), host.texts().contains("Book now"));
		assertEquals(251, host.server.balanceCents(MSISDN));

		host.top().findViewById(R.id.home_button).performClick();
		host.settle();
		host.tap("Exit");
		// Exit asks first: No keeps the main menu and Yes ends the app.
		assertEquals("Exit\nDo you want to close the app?\nYes\nNo", host.screen());
		host.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());
		host.tap("Exit");
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.exited());
	}

	@Test
	public void aCashCodeRechargesTheBalance() throws Exception {
		openMainMenu();
		host.tap("Recharge");
		int requests = host.server.requests().size();
		recharge("");
		// An empty code must send no request at all.
		assertEquals(requests, host.server.requests().size());
		recharge("1111222233339999");
		// An unknown code gets the server's failure dialog.
		assertEquals("Recharge failed\nThis cash code is not valid or was already used.\nOK", host.screen());
		host.press(DialogInterface.BUTTON_POSITIVE);

		recharge("1111222233334444");
		assertEquals("POST " + PROCESSES + "recharge cashCardId=1111222233334444 user=sim;" + SIM, lastRequest());
		// A valid code adds 15.00 EUR, and the main menu then shows the new balance.
		assertEquals("Recharge successful\nAmount: 15.00 EUR\nNew balance: 27.50 EUR\nOK", host.screen());
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(TestableMainMenuActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.texts().contains("27.50 EUR"));
	}

	private void openMainMenu() throws Exception {
		launch(SIM);
		host.press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Types the code key by key into the cash code field, then taps the recharge button. */
	private void recharge(String code) {
		SpacedEditText field = (SpacedEditText) host.top().findViewById(R.id.rechargeCodeField);
		field.setText("");
		// Characters are committed one at a time through an input connection, as a keyboard would,
		// so the field's spacing applies on every key.
		InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
		for (char c : code.toCharArray()) {
			keyboard.commitText(String.valueOf(c), 1);
		}
		// A space follows each full group of four digits that another digit follows. For example,
		// 1111222233334444 becomes 1111 2222 3333 4444, 12345 becomes 1234 5, and an empty code
		// stays empty.
		assertEquals(code.replaceAll("(\\d{4})(?=\\d)", "$1 "), field.getText().toString());
		host.top().findViewById(R.id.doRechargeButton).performClick();
		host.settle();
	}

	/** Taps the button of the option row with this name. */
	private void tapOption(String name) {
		View row = host.find(name);
		// Walks up from the caption's view to the first ancestor that holds a buttonspace, then
		// clicks that space's first child.
		while (row.findViewById(R.id.buttonspace) == null) {
			row = (View) row.getParent();
		}
		((ViewGroup) row.findViewById(R.id.buttonspace)).getChildAt(0).performClick();
		host.settle();
	}

	private EditText field(String caption) {
		// The input field shares a parent with its caption and has the id exitText.
		return (EditText) ((View) host.find(caption).getParent()).findViewById(R.id.exitText);
	}

	private String lastRequest() {
		// The newest request in the server log.
		List<String> requests = host.server.requests();
		return requests.get(requests.size() - 1);
	}
}
