/*
 * Lays out a page from JSON through LayoutManager: a drop-down and a button leading to a Menu
 * activity. Checks the drop-down's entries and its preselection. Also checks the parameter the
 * button passes, inside the ActivitySpec of the next started activity.
 */
package de.symetix.mappecc.client.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.symetix.mappecc.client.android.R;
import de.symetix.mappecc.client.android.helper.ActivitySpec;
import de.symetix.mappecc.client.android.ui.LayoutManager;
import de.symetix.mappecc.client.android.ui.LinearSpaceActivity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DropDownAdapterTest {

	@Test
	public void dropDownShowsValuesPreselectsByKeyAndSendsTheChosenKey() throws Exception {
		LinearSpaceActivity page = Robolectric.buildActivity(LinearSpaceActivity.class).create().get();
		LinearLayout space = new LinearLayout(page);
		// The middle entry has no key; the count below shows it is left out of the list.
		new LayoutManager().doLayout(page, new JSONObject("{items: ["
				+ "{'@xsi.type': dropDown, name: language, preselectedEntry: de, entries: ["
				+ "{key: en, value: English}, {value: 'no key'}, {key: de, value: Deutsch}]},"
				+ "{'@xsi.type': button, text: Next, onClickActivity: {activityType: Menu, refKey: next}}]}"), space);

		Spinner dropDown = (Spinner) space.findViewById(R.id.dropDownItem);
		// Two of the three entries remain: English at 0 and Deutsch at 1.
		assertEquals(2, dropDown.getAdapter().getCount());
		assertEquals("Deutsch", ((TextView) dropDown.getAdapter().getView(1, null, dropDown)).getText().toString());
		// preselectedEntry de is matched against the keys, which selects Deutsch at position 1.
		assertEquals(1, dropDown.getSelectedItemPosition());

		dropDown.setSelection(0);
		space.findViewById(R.id.menubutton).performClick();
		// The button's click starts an activity whose intent carries the ActivitySpec under
		// LayoutManager.ACTIVITY_SPEC.
		ActivitySpec next = (ActivitySpec) shadowOf(page).getNextStartedActivity().getSerializableExtra(
				LayoutManager.ACTIVITY_SPEC);
		// Choosing English sends its key en, not its value, under the drop-down's name language.
		assertEquals(Collections.singletonMap("language", "en"), next.getParameters());
	}
}
