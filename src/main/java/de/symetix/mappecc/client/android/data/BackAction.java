/*
 * Mutable holder pairing an optional NavigationInfo with an optional Confirmation. The
 * single-argument constructors delegate to the two-argument one and leave the other field null, so
 * callers must null-check both getters.
 */
package de.symetix.mappecc.client.android.data;

import org.json.JSONObject;

public class BackAction
{
	private NavigationInfo navigationInfo;
	private Confirmation confirmation;
	private JSONObject confirmationJson;

	public BackAction(NavigationInfo navigationInfo)
	{
		this(navigationInfo, null);
	}

	public BackAction(Confirmation confirmation)
	{
		this(null, confirmation);
	}

	/**
	 * Either argument may be null, and nothing checks that at least one is set.
	 */
	public BackAction(NavigationInfo navigationInfo, Confirmation confirmation)
	{
		this.navigationInfo = navigationInfo;
		this.confirmation = confirmation;
	}

	public Confirmation getConfirmation()
	{
		return confirmation;
	}

	public void setConfirmation(Confirmation confirmation)
	{
		this.confirmation = confirmation;
	}

	public NavigationInfo getNavigationInfo()
	{
		return navigationInfo;
	}

	public void setNavigationInfo(NavigationInfo navigationInfo)
	{
		this.navigationInfo = navigationInfo;
	}
	

}
