/*
 * Checks the dialog JSON that Confirmation builds, with its headline, details, positiveText and
 * negativeText keys. It also checks that a confirmation without a negative text shows a dialog
 * with a positive button only.
 */
package de.symetix.mappecc.client.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import de.symetix.mappecc.client.android.helper.DialogUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfirmationTest {

	@Test
	public void dialogJsonNamesTheButtonsAndLeavesOutAMissingNegativeOne() throws Exception {
		JSONObject both = new Confirmation("Leave?", "Changes are lost.", "Leave", "Stay").getDialogJson();
		assertEquals("Leave?|Changes are lost.|Leave|Stay", both.getString("headline") + "|" + both.getString("details")
				+ "|" + both.getString("positiveText") + "|" + both.getString("negativeText"));

		JSONObject one = new Confirmation("Notice", "Closed tonight.", "Back", null).getDialogJson();
		// A null negative text leaves the key out instead of storing it.
		assertFalse(one.has("negativeText"));
		// Shown with null listeners; the dialog still gets its positive button and hides the
		// negative one.
		DialogUtils.showGenericDialog(Robolectric.buildActivity(Activity.class).setup().get(), one, null, null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}
}
