/*
 * Fixed set of keys in the "auth" resource group that hold logon state such as user name,
 * encrypted token and expiry; the private constructor allows no other keys.
 */
package de.symetix.mappecc.client.android.auth;

import de.symetix.mappecc.resource.ResourceKey;

public class AuthKey extends ResourceKey
{
	private AuthKey(String keyName)
	{
		super("auth", keyName);
	}
	
	public static final AuthKey AUTHENTICATED_UNTIL = new AuthKey("authenticated_until");
	public static final AuthKey AUTHENTICATED_SIM_HASH = new AuthKey("sim");
	public static final AuthKey TOKEN = new AuthKey("token");
	public static final AuthKey REASON = new AuthKey("reason");
	public static final AuthKey USERNAME = new AuthKey("username");
}
