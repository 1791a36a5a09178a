/*
 * Mutable pair of an activity type and a reference key, both settable after construction;
 * BackAction holds one as its navigation target, and either field may be null.
 */
package de.symetix.mappecc.client.android.data;

import de.symetix.mappecc.client.android.helper.ActivitySpec;

public class NavigationInfo {
	private ActivitySpec.ActivityType activityType;
	private String refKey;

	public NavigationInfo(ActivitySpec.ActivityType activityType, String refKey){
		this.activityType = activityType;
		this.refKey = refKey;
	}
	
	public ActivitySpec.ActivityType getActivityType() {
		return activityType;
	}

	public void setActivityType(ActivitySpec.ActivityType activityType) {
		this.activityType = activityType;
	}

	public String getRefKey() {
		return refKey;
	}

	public void setRefKey(String refKey) {
		this.refKey = refKey;
	}
}
