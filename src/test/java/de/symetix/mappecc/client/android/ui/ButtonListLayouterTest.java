/*
 * Lays out a buttonList with LayoutManager inside a created LinearSpaceActivity. It then checks
 * the last view added to the target layout. The first, TopMenuButton-styled button carries a label
 * repeated ten times so that it exceeds the screen width.
 */
package de.symetix.mappecc.client.android.ui;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonListLayouterTest {

	@Test
	public void aStyledButtonWiderThanTheScreenGetsALineOfItsOwn() throws Exception {
		LinearSpaceActivity page = Robolectric.buildActivity(LinearSpaceActivity.class).create().get();
		LinearLayout space = new LinearLayout(page);
		// org.json accepts the unquoted keys and values used in this lenient JSON.
		new LayoutManager().doLayout(page, new JSONObject("{items: [{'@xsi.type': buttonList, buttons: ["
				+ "{text: '" + "A label far wider than the screen. ".repeat(10) + "', style: TopMenuButton,"
				+ " enabled: true, onClickActivity: {activityType: Menu, refKey: faq}},"
				+ "{text: Home, enabled: true, onClickActivity: {activityType: Menu, refKey: main}}]}]}"), space);

		// Expects the last child added to the space to be a LinearLayout holding exactly two
		// views.
		assertEquals(2, ((LinearLayout) space.getChildAt(space.getChildCount() - 1)).getChildCount());
	}
}
