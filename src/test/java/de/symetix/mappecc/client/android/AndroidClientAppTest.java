/*
 * Checks two pieces of navigation state on the Robolectric application. One is the support stack,
 * which keeps one entry per screen. The other is the list of screens to refresh, which reports
 * each screen until a check with false consumes it.
 */
package de.symetix.mappecc.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.symetix.mappecc.client.android.data.NavigationInfo;
import de.symetix.mappecc.client.android.helper.ActivitySpec;
import de.symetix.mappecc.client.android.helper.ActivitySpec.Action;
import de.symetix.mappecc.client.android.helper.ActivitySpec.ActivityType;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidClientAppTest {

	/**
	 * The runner's application is cast to AndroidClientApp, so the test needs it configured as
	 * that class or a subclass.
	 */
	private final AndroidClientApp app = (AndroidClientApp) RuntimeEnvironment.getApplication();

	@Test
	public void theNavigationStackHoldsEachScreenOnce() {
		app.addToSupportStack(new ActivitySpec(ActivityType.Menu, "main", null, false, Action.View));
		app.addToSupportStack(new ActivitySpec(ActivityType.Options, "main", null, false, Action.View));
		app.addToSupportStack(new ActivitySpec(ActivityType.Menu, "main", Collections.singletonMap("a", "1"), false,
				Action.Execute));
		// The second Menu main spec, with other parameters and action, adds no entry, and contains
		// matches Options main although the flag and action differ; as asserted, type and name
		// identify a screen.
		assertEquals(2, app.navigationSupportStack.size());
		assertTrue(AndroidClientApp.supportStackContains(app.navigationSupportStack,
				new ActivitySpec(ActivityType.Options, "main", null, true, Action.Execute)));
		assertFalse(AndroidClientApp.supportStackContains(app.navigationSupportStack,
				new ActivitySpec(ActivityType.Recharge, "main", null, false, Action.View)));
	}

	@Test
	public void aScreenToRefreshIsListedOnceAndRefreshesOnce() {
		app.addScreenToRefresh(Arrays.asList(new NavigationInfo(ActivityType.Options, "options"),
				new NavigationInfo(ActivityType.Options, "options"), new NavigationInfo(ActivityType.Menu, "options")));
		app.addScreenToRefresh(Arrays.asList(new NavigationInfo(ActivityType.Options, "options")));
		// The duplicate Options entries count once: a check with true leaves the entry and the
		// first false check removes it, so the next false check misses; Menu options is listed on
		// its own, Recharge never.
		assertTrue(app.ShouldScreenRefresh(ActivityType.Options, "options", true));
		assertTrue(app.ShouldScreenRefresh(ActivityType.Options, "options", false));
		assertFalse(app.ShouldScreenRefresh(ActivityType.Options, "options", false));
		assertTrue(app.ShouldScreenRefresh(ActivityType.Menu, "options", false));
		assertFalse(app.ShouldScreenRefresh(ActivityType.Recharge, "options", false));
	}
}
