/*
 * Keys in the "ui" group for screen options, login timing, the support address, the public area,
 * and ECC registration, password and login options. The private constructor restricts the set to
 * these constants.
 */
package de.symetix.mappecc.contract;

import de.symetix.mappecc.resource.ResourceKey;

public class UiProperty extends ResourceKey {

	public final static UiProperty INITIAL_MENU = new UiProperty("init_menu");
	/**
	 * Key strings don't always follow the constant names, for example "clear_auth_button" here and
	 * "ecc_login_show" below.
	 */
	public final static UiProperty DISPLAY_LOGOUT_OPTIONS_MENU_BUTTON = new UiProperty("clear_auth_button");
	public final static UiProperty ROOTED_DEVICE_WARNING = new UiProperty("rdw");
	public final static UiProperty REJECT_ROOTED_DEVICES = new UiProperty("rrd");
	public final static UiProperty DISPLAY_ECC_LOGIN_MASK = new UiProperty("ecc_login_show");	
	public final static UiProperty LOGIN_PERIOD = new UiProperty("login_period");	
	public final static UiProperty SMS_TIMEOUT = new UiProperty("sms_timeout");
	/**
	 * SendMailToSupportStarter uses this value as the mailto recipient.
	 */
	public final static UiProperty SUPPORT_EMAIL_ADDRESS = new UiProperty("support_email_address");
	
	public final static UiProperty SHOW_PUBLIC_AREA = new UiProperty("show_public_area");
	public final static UiProperty PUBLIC_AREA_HREF = new UiProperty("public_area_href");
	
	public final static UiProperty SHOW_ECC_REGISTRATION = new UiProperty("show_ecc_registration");
	public final static UiProperty ECC_REGISTRATION_REFKEY = new UiProperty("ecc_registration_refkey");
	/**
	 * The key string is spelled "passwortforgotten", unlike the constant name, and the refkey
	 * below uses the same spelling.
	 */
	public final static UiProperty SHOW_ECC_PASSWORDFORGOTTEN = new UiProperty("show_ecc_passwortforgotten");
	public final static UiProperty ECC_PASSWORDFORGOTTEN_REFKEY = new UiProperty("ecc_passwortforgotten_refkey");
	public final static UiProperty SHOW_ECC_STAYLOGGEDIN = new UiProperty("show_ecc_stayloggedin");
	public final static UiProperty ENABLE_ECC_PHONENUMBERFILTER = new UiProperty("enable_ecc_phonenumberfilter");

	private UiProperty(String keyName) {
		super("ui", keyName);
	}

}
