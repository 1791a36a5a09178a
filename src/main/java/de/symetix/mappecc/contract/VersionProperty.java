/*
 * Keys in the "version" group for the oldest supported client version, the update link, config and
 * terms versions, client version and type, and the brand.
 */
package de.symetix.mappecc.contract;

import de.symetix.mappecc.resource.ResourceKey;

public class VersionProperty extends ResourceKey {

	public final static VersionProperty OLDEST_SUPPORTED_CLIENT_VERSION = new VersionProperty("oldest_supported_client_version");
	public final static VersionProperty UPDATE_LINK = new VersionProperty("update_link");
	public final static VersionProperty CONFIG_VERSION = new VersionProperty("config_version");
	public final static VersionProperty TERMS_OF_USE_VERSION = new VersionProperty("terms_of_use_version");	
	public final static VersionProperty CLIENT_VERSION = new VersionProperty("client_version");
	public final static VersionProperty CLIENT_TYPE = new VersionProperty("client_type");
	/**
	 * SendMailToSupportStarter writes this value as the first line, "Brand:", of the support
	 * mail's device block.
	 */
	public final static VersionProperty BRAND = new VersionProperty("brand");

	private VersionProperty(String keyName) {
		super("version", keyName);
	}

}
