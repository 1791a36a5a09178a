/*
 * Keys in the "uri" group for the server endpoint and for the patterns and paths of config, terms
 * of use, imprint, public links, the rooted-device warning, authentication, processes, menu and
 * recharge. The private constructor restricts the set to these constants.
 */
package de.symetix.mappecc.contract;

import de.symetix.mappecc.resource.ResourceKey;

public class UriProperty extends ResourceKey {

	public final static UriProperty SERVER_ENDPOINT = new UriProperty("server_endpoint");
	public final static UriProperty CONFIG_BASE_PATTERN = new UriProperty("config_base_pattern");
	public final static UriProperty CONFIG_PARAMS_PATTERN = new UriProperty("config_params_pattern");
	public final static UriProperty TERMS_OF_USE = new UriProperty("terms_of_use");
	public final static UriProperty IMPRINT = new UriProperty("imprint");
	public final static UriProperty PUBLIC_LINKS = new UriProperty("public_links");	
	public final static UriProperty PUBLIC = new UriProperty("public");	
	/**
	 * Shares the string "rdw" with UiProperty.ROOTED_DEVICE_WARNING but is built with the group
	 * "uri" instead of "ui".
	 */
	public final static UriProperty ROOTED_DEVICE_WARNING = new UriProperty("rdw");
	/**
	 * Authentication keys: base pattern, start, extend, MSISDN captcha and start, logoff, and the
	 * pattern for accepting the terms of use.
	 */
	public final static UriProperty AUTH_BASE_PATTERN = new UriProperty("auth_base_pattern");
	public final static UriProperty AUTH_START = new UriProperty("auth_start");
	public final static UriProperty AUTH_EXTEND = new UriProperty("auth_extend");
	public final static UriProperty AUTH_MSISDN_CAPTCHA = new UriProperty("auth_msisdn_captcha");
	public final static UriProperty AUTH_MSISDN_START = new UriProperty("auth_msisdn_start");
	public final static UriProperty AUTH_LOGOFF = new UriProperty("auth_logoff");
	public final static UriProperty AUTH_ACCEPT_TERMS_OF_USE_PATTERN = new UriProperty("auth_accept_terms_of_use_pattern");
	/**
	 * Keys for the processes base pattern, the menu and recharge.
	 */
	public final static UriProperty PROCESSES_BASE_PATTERN = new UriProperty("processes_base_pattern");
	public final static UriProperty MENU_PATTERN = new UriProperty("menu_pattern");
	public final static UriProperty RECHARGE_PATTERN = new UriProperty("recharge_pattern");

	private UriProperty(String keyName) {
		super("uri", keyName);
	}

}
