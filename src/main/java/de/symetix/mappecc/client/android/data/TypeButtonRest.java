/*
 * Describes a button built from JSON: style, text, icon, enabled flag and an optional ActivitySpec
 * to open on click, or a key and text for a radio option. fillFromJSON overwrites enabled, icon,
 * style and text on every call. The click target changes only when a usable activity type is
 * present.
 */
package de.symetix.mappecc.client.android.data;

import de.symetix.mappecc.client.android.helper.ActivitySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeButtonRest {
	private String style;
	private String text;
	private String icon;
	private ActivitySpec onClickActivity;
	private String key;
	/**
	 * New objects start enabled, but fillFromJSON sets false whenever the JSON has no enabled key.
	 */
	private boolean enabled = true;
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public ActivitySpec getOnClickActivity() {
		return onClickActivity;
	}
	public void setOnClickActivity(ActivitySpec onClickActivity) {
		this.onClickActivity = onClickActivity;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	
	public void fillFromJSON(JSONObject json) throws JSONException{
		setEnabled(json.has("enabled") ? json.getBoolean("enabled") : false);
		setIcon(json.has("icon") ? json.getString("icon") : null);
		setStyle(json.has("style") ? json.getString("style") : null);
		setText(json.has("text") ? json.getString("text") : null);
		if (json.has("onClickActivity"))
		{
			JSONObject activity = json.getJSONObject("onClickActivity");
			// refKey, reuseParent and publicArea are read from the button object itself, not from
			// the nested onClickActivity object.
			String refKey = json.has("refKey") ? json.getString("refKey") : null;
			boolean reuseParent = json.has("reuseParent") ? json.getBoolean("reuseParent") : false;
			boolean publicArea = json.has("publicArea") ? json.getBoolean("publicArea") : false;
			// Without an activityType, any click target set earlier is left unchanged.
			if (activity.has("activityType"))
			{
				ActivitySpec aSpec = new ActivitySpec(ActivitySpec.ActivityType.decode(activity.getString("activityType")), refKey, null, reuseParent, null, publicArea);
				setOnClickActivity(aSpec);
			}
		}
	}
	
	/**
	 * Maps value to text and key to key, leaving style, icon, enabled and the click target as they
	 * were.
	 */
	public void fillFromRadioButtonJSON(JSONObject json) throws JSONException{
		setText(json.has("value") ? json.getString("value") : null);
		setKey(json.has("key") ? json.getString("key") : null);
	}
}
