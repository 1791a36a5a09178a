package de.symetix.mappecc.client.android;

import de.symetix.mappecc.resource.ResourceKey;

/**
 * Keys of user related entries.
 */
public class UserProperty extends ResourceKey {
	
	/**
	 * mobile phone number
	 */
	public static final UserProperty MSISDN = new UserProperty("msisdn");
	
	/**
	 * the accepted terms of use version
	 */
	public static final UserProperty TERMS_OF_USE_VERSION_ACCEPTED = new UserProperty("termsofuse_version_accepted");
	
	/**
	 * date of the rooted device warning
	 */
	public static final UserProperty ROOTEDDEVICEWARNING_DATE = new UserProperty("rooted_device_warning_date");
	
	/**
	 * when the terms have been accepted
	 */
	public static final UserProperty TERMS_OF_USE_ACCEPTANCE_DATE = new UserProperty("termsofuse_acceptance_date");
	
	/**
	 * which version is currently under consideration
	 */
	public static final UserProperty TERMS_OF_USE_ACCEPTANCE_PENDING = new UserProperty("termsofuse_version_acceptance_pending");
	
	/**
	 * which version has last been fully served
	 */
	public static final UserProperty TERMS_OF_USE_ACCEPTANCE_FINISHED = new UserProperty("termsofuse_version_acceptance_finished");
	
	/**
	 * The constructor is private, so the constants above are the only instances. All of them share
	 * the "user" group.
	 */
	private UserProperty(String key) {
		super("user", key);
	}
	
}
