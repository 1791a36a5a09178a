/*
 * Checks that equalsInActivityAndRefKey compares only activity type and refKey, and that
 * ActivityType.decode accepts exact names only.
 */
package de.symetix.mappecc.client.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.symetix.mappecc.client.android.helper.ActivitySpec.Action;
import de.symetix.mappecc.client.android.helper.ActivitySpec.ActivityType;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySpecTest {

	@Test
	public void aScreenIsItsTypeAndRefKeyWhateverItsParametersActionAndFlags() {
		ActivitySpec main = new ActivitySpec(ActivityType.Menu, "main", null, false, Action.View);
		// Parameters, the boolean flags and the action differ, yet the two specs count as the same
		// screen.
		assertTrue(main.equalsInActivityAndRefKey(new ActivitySpec(ActivityType.Menu, "main",
				Collections.singletonMap("a", "1"), true, Action.Execute, true)));
		assertFalse(main.equalsInActivityAndRefKey(new ActivitySpec(ActivityType.Options, "main", null, false, Action.View)));
		assertFalse(main.equalsInActivityAndRefKey(new ActivitySpec(ActivityType.Menu, "settings", null, false, Action.View)));
		// null is never equal.
		assertFalse(main.equalsInActivityAndRefKey(null));
		// A null refKey does not match a set one, yet two default specs do match each other.
		assertFalse(new ActivitySpec(ActivityType.Menu, null, null, false, Action.View).equalsInActivityAndRefKey(main));
		assertTrue(new ActivitySpec().equalsInActivityAndRefKey(new ActivitySpec()));
	}

	@Test
	public void onlyExactTypeNamesDecode() {
		assertEquals(ActivityType.ServerLink, ActivityType.decode("ServerLink"));
		// Case matters, and null decodes to null instead of throwing.
		assertNull(ActivityType.decode("serverlink"));
		assertNull(ActivityType.decode(null));
	}
}
