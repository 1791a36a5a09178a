/*
 * Serializable description of an activity to open: its type, a reference key, string parameters,
 * whether to reuse the parent, the action and whether it lies in the public area. Types decode
 * from their exact enum names, with null for unknown names. Two specs can be compared on type and
 * key alone, ignoring the other fields.
 */
package de.symetix.mappecc.client.android.helper;

import android.util.Log;

import java.io.Serializable;
import java.util.Map;

public class ActivitySpec implements Serializable {

	public enum ActivityType {
		Options, Recharge, Menu, Link, Call, Close, Resource, ServerLink, Terminate;

		/**
		 * valueOf is case-sensitive: "Menu" gives Menu, while "menu" or null is logged and yields
		 * null.
		 */
		public static ActivityType decode(final String activityName) {
			ActivityType result;
			try {
				result = ActivityType.valueOf(activityName);
			} catch (Exception ex) {
				Log.e(LOGTAG, "Error while decoding activityType", ex);
				result = null;
			}
			return result;
		}
	}
	
	public enum Action {
		View, Execute
	}

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private static final String LOGTAG = ActivitySpec.class.getSimpleName();
	private ActivityType activityType;
	private String refKey;
	/**
	 * Kept by reference; the spec only serializes if the map implementation is serializable.
	 */
	private Map<String, String> parameters;
	private boolean reuseParent;
	private Action action;
	private boolean publicArea;

	public boolean isPublicArea() {
		return publicArea;
	}

	public void setPublicArea(boolean publicArea) {
		this.publicArea = publicArea;
	}

	public ActivitySpec() {
	}

	/**
	 * Delegates to the five-argument constructor, which leaves publicArea false, then sets it.
	 */
	public ActivitySpec(final ActivityType activityType, final String refKey, final Map<String, String> parameters, final boolean reuseParent, final Action action, boolean publicArea) {
		this(activityType, refKey, parameters, reuseParent, action);
		this.publicArea = publicArea;
	}

	public ActivitySpec(final ActivityType activityType, final String refKey, final Map<String, String> parameters, final boolean reuseParent, final Action action) {
		this.activityType = activityType;
		this.refKey = refKey;
		this.parameters = parameters;
		this.reuseParent = reuseParent;
		this.action = action;
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public void setActivityType(final ActivityType activityType) {
		this.activityType = activityType;
	}

	public String getRefKey() {
		return refKey;
	}

	public void setRefKey(final String refName) {
		this.refKey = refName;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(final Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public boolean isReuseParent() {
		return reuseParent;
	}

	public void setReuseParent(final boolean reuseParent) {
		this.reuseParent = reuseParent;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(final Action action) {
		this.action = action;
	}

	/**
	 * Checks whether the provided ActivitySpec equals in activity type and reference key.
	 */
	public boolean equalsInActivityAndRefKey(final ActivitySpec activitySpec) {
		// Enum types compare by identity; a null refKey matches only another null refKey.
		return (activitySpec != null) && (this.activityType == activitySpec.activityType)
				&& ((this.refKey == null) ? (activitySpec.refKey == null) : this.refKey.equals(activitySpec.refKey));
	}

	/**
	 * Includes only type and key; parameters, action and flags are left out.
	 */
	public String toShortDescription() {
		return "ActivitySpec [activityType=" + activityType + ", refKey=" + refKey + "]";
	}

}
