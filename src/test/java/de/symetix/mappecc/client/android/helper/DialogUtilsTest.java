/*
 * Shows dialogs through DialogUtils on a Robolectric activity and checks their title, message,
 * buttons and cancel behaviour. It then feeds action results to handleActionResult. Both listeners
 * append to clicks, so comparing that list as a string proves which listener ran and in what
 * order.
 */
package de.symetix.mappecc.client.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import de.symetix.mappecc.client.android.AndroidClientApp;
import de.symetix.mappecc.client.android.data.Confirmation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> clicks = new ArrayList<String>();
	private final DialogInterface.OnClickListener onSuccess = (dialog, which) -> clicks.add("success");
	private final DialogInterface.OnClickListener onFailure = (dialog, which) -> clicks.add("failure");

	@Test
	public void aPagesConfirmationAndAServerDialogShowTheirTextsAndOnlyTheirButtons() throws JSONException {
		// A page's confirmation with a newline and HTML in the details and no negative text.
		DialogUtils.showGenericDialog(activity, new Confirmation("Service notice", "Tonight\nfrom <b>1 am</b>", "Back",
				null).getDialogJson(), onSuccess, onFailure);
		AlertDialog dialog = latest();
		assertEquals("Service notice", shadowOf(dialog).getTitle().toString());
		// The <b> tags are rendered, not shown as text, and the newline is kept.
		assertEquals("Tonight\nfrom 1 am", shadowOf(dialog).getMessage().toString());
		assertEquals("Back", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// The dialog cannot be dismissed by cancelling; one of its buttons must be pressed.
		assertFalse(shadowOf(dialog).isCancelable());

		// Server dialogs may give details as an array; its lines are joined with newlines.
		DialogUtils.showGenericDialog(activity, new JSONObject().put("headline", "Booked")
				.put("details", new JSONArray().put("Data 5 GB is booked.").put("New balance: 2.51 EUR"))
				.put("positiveText", "OK").put("negativeText", "Undo"), onSuccess, onFailure);
		dialog = latest();
		assertEquals("Data 5 GB is booked.\nNew balance: 2.51 EUR", shadowOf(dialog).getMessage().toString());
		// The negative button runs onFailure.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("[failure]", clicks.toString());
	}

	@Test
	public void anActionResultCallsTheListenerOfItsSuccessWithOrWithoutADialog() throws JSONException {
		JSONObject dialog = new JSONObject().put("headline", "Done").put("details", "").put("positiveText", "OK");
		// success is read regardless of case: TRUE counts as success and handleActionResult
		// returns true.
		assertTrue(handle(result(new JSONObject().put("success", "TRUE").put("dialog", dialog))));
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		// false returns false, and the dialog's button leads to onFailure.
		assertFalse(handle(result(new JSONObject().put("success", "false").put("dialog", dialog))));
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("[success, failure]", clicks.toString());

		int dialogs = ShadowDialog.getShownDialogs().size();
		// With no result at all the action counts as success; an empty result counts as failure.
		// Neither shows a dialog, yet each still calls its listener.
		assertTrue(handle(new JSONObject()));
		assertFalse(handle(result(new JSONObject())));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals("[success, failure, success, failure]", clicks.toString());
	}

	/**
	 * Runs handleActionResult with the app's ConfigParams and the two recording listeners.
	 */
	private boolean handle(JSONObject actionResult) {
		return DialogUtils.handleActionResult(activity,
				((AndroidClientApp) RuntimeEnvironment.getApplication()).getConfigParams(), actionResult, onSuccess, onFailure);
	}

	private static JSONObject result(JSONObject result) throws JSONException {
		return new JSONObject().put("result", result);
	}

	/**
	 * Clicks the button and idles the main looper so its queued work runs before the assertions.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}
}
