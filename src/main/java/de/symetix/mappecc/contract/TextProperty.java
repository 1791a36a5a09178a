/*
 * Constants for user-facing text keys, each built with the group "texts" and the given string,
 * which is what a lookup such as getConfigParams().getString receives. Constant names and key
 * strings differ in places: for example, ABOUT_LABEL maps to "about_menu_label" and
 * DIALOG_LOADING_TEXT to "loading". Renaming a constant therefore leaves its key unchanged. The
 * private constructor limits the keys to those declared here.
 */
package de.symetix.mappecc.contract;

import de.symetix.mappecc.resource.ResourceKey;

public class TextProperty extends ResourceKey {

	public final static TextProperty VERSION_OUT_OF_DATE = new TextProperty("version_out_of_date");
	/**
	 * The key string ends in "header", not "title" as the constant name does.
	 */
	public final static TextProperty VERSION_OUT_OF_DATE_TITLE = new TextProperty("version_out_of_date_header");

	/**
	 * Rooted-device warning texts: headline, accept and decline labels, plus a default warning
	 * text.
	 */
	public final static TextProperty ROOTEDDEVICEWARNING_HEADLINE = new TextProperty("rooted_device_warning_headline");
	public final static TextProperty ROOTEDDEVICEWARNING_ACCEPT = new TextProperty("rooted_device_warning_accept");
	public final static TextProperty ROOTEDDEVICEWARNING_DECLINE = new TextProperty("rooted_device_warning_decline");
	public final static TextProperty DEFAULT_ROOTED_DEVICE_WARNING = new TextProperty("default_rooted_device_warning");

	/**
	 * Terms-of-use texts: headline, a notice that the terms changed, and the accept and decline
	 * labels.
	 */
	public final static TextProperty TERMS_OF_USE_HEADLINE = new TextProperty("terms_of_use_headline");
	public final static TextProperty TERMS_OF_USE_CHANGED = new TextProperty("terms_of_use_changed");
	public final static TextProperty TERMS_OF_USE_ACCEPT = new TextProperty("terms_of_use_accept");
	public final static TextProperty TERMS_OF_USE_DECLINE = new TextProperty("terms_of_use_decline");
	
	/**
	 * Login messages: header, changed SIM, expired tokens and SMS timeout.
	 */
	public final static TextProperty LOGON_MESSAGE_HEADER = new TextProperty("logon_message_header");
	public final static TextProperty LOGON_SIM_CHANGED_HEADER = new TextProperty("logon_sim_changed_header");
	public final static TextProperty LOGON_SIM_CHANGED = new TextProperty("logon_sim_changed");
	public final static TextProperty LOGON_TOKEN_EXPIRED = new TextProperty("logon_token_expired");
	public final static TextProperty LOGON_TEMP_TOKEN_EXPIRED = new TextProperty("logon_temp_token_expired");
	public final static TextProperty LOGON_SMS_TIMEOUT = new TextProperty("logon_sms_timeout");
	
	public final static TextProperty LOGON_PROGRESS = new TextProperty("logon_progress");
	public final static TextProperty LOGON_GENERIC_ERROR = new TextProperty("logon_generic_error");
	
	/**
	 * Error texts for general, connection, parsing, authentication, access, availability and
	 * server certificate failures; ServerLinkActivity shows GENERIC_ERROR when a refresh throws.
	 */
	public final static TextProperty GENERIC_ERROR = new TextProperty("generic_error");
	public final static TextProperty MAIN_CONNECTION_ERROR = new TextProperty("main_connectionerror");
	public final static TextProperty NO_NETWORK_ERROR = new TextProperty("no_network_error");
	public final static TextProperty MAIN_PARSE_ERROR = new TextProperty("main_parseerror");
	public final static TextProperty AUTHENTICATION_FAILED_NETWORK_ERROR = new TextProperty("authentication_failed_network_error");
	public final static TextProperty FORBIDDEN_NETWORK_ERROR = new TextProperty("forbidden_network_error");
	public final static TextProperty TEMPORARILY_UNAVAILABLE_NETWORK_ERROR = new TextProperty("temporarily_unavailable_network_error");
	public final static TextProperty SERVER_CERTIFICATE_ERROR = new TextProperty("server_certificate_error");
	
	/**
	 * Progress and error dialog texts; the key strings are shorter than the constant names, such
	 * as "loading" and "error_title".
	 */
	public final static TextProperty DIALOG_LOADING_TEXT = new TextProperty("loading");
	public final static TextProperty DIALOG_EXECUTING_TEXT = new TextProperty("executing");
	public final static TextProperty DIALOG_PLEASE_WAIT_HEADER = new TextProperty("pleasewait_header");
	public final static TextProperty DIALOG_ERROR_HEADER = new TextProperty("error_title");

	/**
	 * Texts for the about screen and the license display.
	 */
	public final static TextProperty ABOUT_TITLE = new TextProperty("about_title");
	public final static TextProperty ABOUT_LABEL = new TextProperty("about_menu_label");
	public final static TextProperty ABOUT_VERSION_START = new TextProperty("about_version_start");
	public final static TextProperty LICENSES_BUTTON = new TextProperty("licenses_button");
	public final static TextProperty LICENSES_HEADLINE = new TextProperty("licenses_headline");
	public final static TextProperty LICENSES_TEXT = new TextProperty("licenses_text");
	
	public final static TextProperty CLEARAUTH_MENU_LABEL = new TextProperty("clearauth_menu_label");

	/**
	 * Hint and button label for entering a recharge code.
	 */
	public final static TextProperty RECHARGE_CODE_FIELD_HINT = new TextProperty("recharge_code_field_hint");
	public final static TextProperty RECHARGE_BUTTON_LABEL = new TextProperty("recharge_button_label");

	/**
	 * Download location template, the notice for a missing intent handler, and the OK, yes, no and
	 * opening question texts.
	 */
	public final static TextProperty DOWNLOAD_LOCATION_TEMPLATE = new TextProperty("download_location_template");
	public final static TextProperty NO_INTENT_HANDLER_INSTALLED = new TextProperty("no_intent_handler_installed");
	public final static TextProperty OK = new TextProperty("ok");
	public final static TextProperty OPENING_QUESTION = new TextProperty("opening_question");
	public final static TextProperty YES = new TextProperty("yes");
	public final static TextProperty NO = new TextProperty("no");

	/**
	 * Logout confirmation texts.
	 */
	public final static TextProperty LOGOUTQUESTION_TEXT = new TextProperty("logoutquestion_text");
	public final static TextProperty LOGOUT_TITLE = new TextProperty("logout_title");
	
	/**
	 * Titles and texts shown for empty or wrong credentials.
	 */
	public final static TextProperty EMPTYCREDENTIALS_TITLE = new TextProperty("emptycredentials_title");
	public final static TextProperty EMPTYCREDENTIALS_TEXT = new TextProperty("emptycredentials_text");
	public final static TextProperty WRONGCREDENTIALS_TITLE = new TextProperty("wrongcredentials_title");
	public final static TextProperty WRONGCREDENTIALS_TEXT = new TextProperty("wrongcredentials_text");
	
	/**
	 * SIM and SMS problems: no GSM, the first to third SMS timeouts and a missing SIM card.
	 */
	public final static TextProperty NO_GSM_ERROR = new TextProperty("no_gsm_error");
	public final static TextProperty FIRST_SMS_TIMEOUT_ERROR = new TextProperty("first_sms_timeout_error");
	public final static TextProperty SECOND_SMS_TIMEOUT_ERROR = new TextProperty("second_sms_timeout_error");
	public final static TextProperty THIRD_SMS_TIMEOUT_ERROR = new TextProperty("third_sms_timeout_error");
	public final static TextProperty SIMCARD_NOT_AVAILABLE = new TextProperty("simcard_not_available");
	
	/**
	 * Security query and MSISDN captcha texts.
	 */
	public final static TextProperty SECURITY_QUERY = new TextProperty("security_query");
	public final static TextProperty MSISDN_TITLE = new TextProperty("msisdn_title");
	public final static TextProperty MSISDN_CAPTCHA_INPUT_NOT_VALID = new TextProperty("msisdn_captcha_input_not_valid");
	
	public final static TextProperty LAST_SMS_TIMEOUT_SUPPORT_EMAIL_SUBJECT = new TextProperty("last_sms_timeout_support_email_subject");
	/**
	 * SendMailToSupportStarter uses this value as a String.format pattern, so it receives the
	 * device details through a %s, and any other percent sign must be written as %%.
	 */
	public final static TextProperty LAST_SMS_TIMEOUT_SUPPORT_EMAIL_BODY = new TextProperty("last_sms_timeout_support_email_body");
	
	/**
	 * The key reads "eccaccounthint_label", which is spelled differently from the constant name.
	 */
	public final static TextProperty FALLBACK_ECCACOUNTHINT = new TextProperty("fallback_eccaccounthint_label");

	/**
	 * Fixes the group to "texts" for every constant.
	 */
	private TextProperty(String keyName) {
		super("texts", keyName);
	}
}
