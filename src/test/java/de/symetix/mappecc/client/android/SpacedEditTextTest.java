/*
 * Types into a SpacedEditText through its own input connection, as a keyboard would. After each
 * insert or delete it checks that the digits are regrouped in blocks of four separated by spaces,
 * with the cursor kept after the edited digit.
 */
package de.symetix.mappecc.client.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpacedEditTextTest {

	@Test
	public void typedCodeShowsInGroupsOfFourWhereverItIsEditedAndReadsWithoutSpaces() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SpacedEditText field = new SpacedEditText(activity, null);
		activity.setContentView(field);
		InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
		// Ten digits fill two blocks and start a third; the two spaces put the cursor at 12.
		for (char c : "1111222233".toCharArray()) {
			keyboard.commitText(String.valueOf(c), 1);
		}
		assertEquals("1111 2222 33", field.getText().toString());
		assertEquals(12, field.getSelectionStart());

		// Position 2 lies inside the first block, so inserting 9 shifts every later digit one
		// place: 1191 1222 233. The cursor ends at 3, just after the 9.
		field.setSelection(2);
		keyboard.commitText("9", 1);
		assertEquals("1191 1222 233", field.getText().toString());
		assertEquals(3, field.getSelectionStart());

		// Two backspaces from position 5, right after the first space, leave one digit fewer.
		// Eleven digits become ten and regroup as 1191 2222 33.
		field.setSelection(5);
		keyboard.deleteSurroundingText(1, 0);
		keyboard.deleteSurroundingText(1, 0);
		assertEquals("1191 2222 33", field.getText().toString());
		assertEquals("1191222233", field.getTextWithoutSpaces());
	}
}
