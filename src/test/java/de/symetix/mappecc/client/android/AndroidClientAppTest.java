package de.symetix.mappecc.client.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.symetix.mappecc.client.android.data.NavigationInfo;
import de.symetix.mappecc.client.android.helper.ActivitySpec.ActivityType;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidClientAppTest {

	@Test
	public void aScreenMarkedByPagesRefreshesOnItsNextDisplayOnly() {
		AndroidClientApp app = (AndroidClientApp) RuntimeEnvironment.getApplication();
		app.addScreenToRefresh(Arrays.asList(new NavigationInfo(ActivityType.Options, "options"),
				new NavigationInfo(ActivityType.Options, "options"), new NavigationInfo(ActivityType.Menu, "main")));
		app.addScreenToRefresh(Arrays.asList(new NavigationInfo(ActivityType.Options, "options")));

		assertFalse(app.ShouldScreenRefresh(ActivityType.Menu, "options", false));
		assertTrue(app.ShouldScreenRefresh(ActivityType.Options, "options", true));
		assertTrue(app.ShouldScreenRefresh(ActivityType.Options, "options", false));
		assertFalse(app.ShouldScreenRefresh(ActivityType.Options, "options", false));
		assertTrue(app.ShouldScreenRefresh(ActivityType.Menu, "main", false));
		assertFalse(app.ShouldScreenRefresh(ActivityType.Menu, "main", false));
	}
}
