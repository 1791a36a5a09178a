/*
 * Builds the HTTP requests the client sends to the server. Each public method joins the server
 * endpoint, an area prefix (authentication, processes, configuration or public pages) and an
 * endpoint pattern, all read from ConfigParams. It then fills the pattern's {placeholders} with
 * String.replace and pairs the URI with GET or POST and optional form parameters. The factory
 * holds no state beyond its single instance, so all settings come from the ConfigParams passed to
 * each call.
 */
package de.symetix.mappecc.client.android.remote;

import de.symetix.mappecc.client.android.UserProperty;
import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.client.android.helper.ActivitySpec;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask.Method;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask.Request;
import de.symetix.mappecc.contract.UriProperty;
import de.symetix.mappecc.contract.VersionProperty;
import de.symetix.mappecc.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class URIFactory {

	private static URIFactory uriFactory;

	private URIFactory() {
	}

	public Request getStartAuthenticationRequest(ConfigParams configParams,
												 String simSerialNr) {
		// The SIM serial number goes unencoded into the {sim} slot. URI.create throws
		// IllegalArgumentException if the joined string is not a valid URI, for example when a
		// value contains a space.
		String uriStr = getAuthBaseUri(configParams)
				+ configParams.getString(UriProperty.AUTH_START).replace("{sim}",
				simSerialNr);
		Map<String, String> requestParams = new HashMap<String, String>(1);
		// The reason is sent as a form parameter rather than in the path, using the text that
		// toString of the configured reason yields.
		requestParams.put("reason", configParams.getTokenRequestReason()
				.toString());
		return new Request(URI.create(uriStr), Method.Post, requestParams);
	}

	public Request getStartMsisdnAuthenticationRequest(
			ConfigParams configParams, String msisdn, int captcha) {
		String uriStr = getAuthBaseUri(configParams)
				+ configParams.getString(UriProperty.AUTH_MSISDN_START).replace(
				"{msisdn}", msisdn);
		Map<String, String> requestParams = new HashMap<String, String>(2);
		requestParams.put("reason", configParams.getTokenRequestReason()
				.toString());
		requestParams.put("captcha", Integer.toString(captcha));
		return new Request(URI.create(uriStr), Method.Post, requestParams);
	}

	public Request getMsisdnCaptchaRequest(ConfigParams configParams) {
		String uriStr = getAuthBaseUri(configParams) + configParams.getString(UriProperty.AUTH_MSISDN_CAPTCHA);
		return createGetRequest(uriStr, null);

	}

	private Request createGetRequest(String uriStr,
									 Map<String, String> parameters) {
		return new Request(URI.create(uriStr), Method.Get, parameters);
	}

	public Request getLogonRequest(ConfigParams configParams,
								   String deviceRootedSince) {
		try {
			// With no rooted-since value, the {deviceRootedSince} slot is replaced by an empty
			// string, so the text around it in the pattern stays as written.
			String drs = "";
			if(deviceRootedSince != null){
				// Form-encodes the value in ISO-8859-1 before it enters the URI, so a space
				// becomes '+' and ':' becomes "%3A", which keeps URI.create from rejecting it.
				String encodedDate = URLEncoder.encode(deviceRootedSince, "ISO-8859-1");
				drs = "drs=" + encodedDate;
			}
			String uriStr = getAuthBaseUri(configParams)
					+ configParams.getString(UriProperty.AUTH_EXTEND).replace("{deviceRootedSince}", drs);
			return new Request(URI.create(uriStr), Method.Post, null);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support ISO-8859-1, so this branch only turns the checked
			// exception into an unchecked one.
			throw new UnsupportedOperationException(e);
		}
	}

	public Request getAcceptTermsOfUseRequest(
			ConfigParams configParams, String simSerialNr, String termsOfUseVersion, String acceptanceDate) {
		// The pattern is appended as is, with no placeholder substitution; version and date travel
		// as form parameters.
		String acceptTermsPath = configParams.getString(UriProperty.AUTH_ACCEPT_TERMS_OF_USE_PATTERN);
		String uriStr = getAuthBaseUri(configParams) + acceptTermsPath;
		return new Request(
				URI.create(uriStr),
				Method.Post,
				createOrExtendMap(
						null,
						"version",
						termsOfUseVersion,
						"clientDate",
						acceptanceDate));
	}

	/**
	 * Copies the optional map into a LinkedHashMap and then adds the alternating key/value
	 * arguments, so parameter order follows insertion and a repeated key keeps its last value.
	 * Example: (null, "version", "v2", "clientDate", "d") walks i = 0 and 2 and yields
	 * {version=v2, clientDate=d}. An odd argument count throws IllegalArgumentException, and the
	 * given map itself is not modified.
	 */
	private <T> Map<T, T> createOrExtendMap(Map<T, T> map, T... keysAndValues) {
		Map<T, T> res = new LinkedHashMap<T, T>();
		if (map != null)
			res.putAll(map);
		if (keysAndValues != null) {
			int l = keysAndValues.length;
			if (l % 2 != 0)
				throw new IllegalArgumentException();
			for (int i = 0; i < l; i += 2)
				res.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return res;
	}

	public Request getMenuRequest(ConfigParams configParams,
								  ActivitySpec activitySpec) {
		// The activity type and reference key fill only the menu pattern; getProcessUri has
		// already filled the process base's own placeholders.
		String uriStr = getProcessUri(configParams)
				+ configParams.getString(UriProperty.MENU_PATTERN)
				.replace("{activityType}",
						activitySpec.getActivityType().toString())
				.replace("{refKey}", activitySpec.getRefKey());

		Request request;
		// View maps to GET and Execute to POST, both carrying the activity's parameters; any other
		// action throws UnsupportedOperationException.
		switch (activitySpec.getAction()) {
			case View:
				request = createGetRequest(uriStr, activitySpec.getParameters());
				break;
			case Execute:
				request = new Request(URI.create(uriStr), Method.Post,
						activitySpec.getParameters());
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return request;
	}

	public Request getRechargeRequest(ConfigParams configParams, String cashCode) {
		String uriStr = getProcessUri(configParams)
				+ configParams.getString(UriProperty.RECHARGE_PATTERN);
		// The cash code is the only form parameter, under the key cashCardId, in an immutable
		// one-entry map.
		return new Request(URI.create(uriStr), Method.Post, Collections.singletonMap("cashCardId", cashCode));
	}

	public Request getConfigParamsRequest(ConfigParams configParams, String sinceConfigVersion) {
		String uriStr = getConfigParamsBase(configParams)
				+ configParams.getString(UriProperty.CONFIG_PARAMS_PATTERN)
				.replace("{sinceConfigVersion}", sinceConfigVersion);
		return createGetRequest(uriStr, null);
	}
	public Request getTermsofuseRequest(ConfigParams configParams) {
		String uriStr = getConfigParamsBase(configParams)
				+ configParams.getString(UriProperty.TERMS_OF_USE);
		return createGetRequest(uriStr, null);
	}
	public Request getImprintRequest(ConfigParams configParams) {
		String uriStr = getConfigParamsBase(configParams)
				+ configParams.getString(UriProperty.IMPRINT);
		return createGetRequest(uriStr, null);
	}
	public Request getRootedDeviceWarningRequest(ConfigParams configParams) {
		String uriStr = getConfigParamsBase(configParams)
				+ configParams.getString(UriProperty.ROOTED_DEVICE_WARNING);
		return createGetRequest(uriStr, null);
	}

	public Request getNavigateAblePublicAreaRequest(ConfigParams configParams, ActivitySpec activitySpec) {
		// Built the same way as getMenuRequest, but on the public-area base, which needs no
		// MSISDN.
		String uriStr = getNavigateAblePublicAreaUri(configParams)
				+ configParams.getString(UriProperty.MENU_PATTERN)
				.replace("{activityType}", activitySpec.getActivityType().toString())
				.replace("{refKey}", activitySpec.getRefKey());

		Request request;
		switch (activitySpec.getAction()) {
			case View:
				request = createGetRequest(uriStr, activitySpec.getParameters());
				break;
			case Execute:
				request = new Request(URI.create(uriStr), Method.Post, activitySpec.getParameters());
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return request;
	}

	public Request getPublicAreaRequest(ConfigParams configParams) {
		// The three version values are checked before substitution, so a missing one fails here
		// with a message that names it.
		String clientType = configParams.getString(VersionProperty.CLIENT_TYPE);
		if (StringUtils.isNullOrEmpty(clientType))
			throw new RuntimeException("No clientType specified.");

		String clientVersion = configParams.getString(VersionProperty.CLIENT_VERSION);
		if (StringUtils.isNullOrEmpty(clientVersion))
			throw new RuntimeException("No clientVersion specified (did you forget to specify one in AndroidManifest.xml?).");

		String brand = configParams.getString(VersionProperty.BRAND);
		if (StringUtils.isNullOrEmpty(brand))
			throw new RuntimeException("No brand specified.");

		String uriStr = getBaseURI(configParams)
				+ configParams.getString(UriProperty.PUBLIC_LINKS)
				.replace("{clientType}", clientType)
				.replace("{clientVersion}", clientVersion)
				.replace("{brand}", brand);

		return createGetRequest(uriStr, null);
	}
	/**
	 * Validates client type, version and brand the same way getPublicAreaRequest does, then fills
	 * CONFIG_BASE_PATTERN. The config-params, terms-of-use, imprint and rooted-device-warning
	 * requests all start from this base.
	 */
	private String getConfigParamsBase(ConfigParams configParams) {
		String clientType = configParams.getString(VersionProperty.CLIENT_TYPE);
		if (StringUtils.isNullOrEmpty(clientType))
			throw new RuntimeException("No clientType specified.");

		String clientVersion = configParams.getString(VersionProperty.CLIENT_VERSION);
		if (StringUtils.isNullOrEmpty(clientVersion))
			throw new RuntimeException("No clientVersion specified (did you forget to specify one in AndroidManifest.xml?).");

		String brand = configParams.getString(VersionProperty.BRAND);
		if (StringUtils.isNullOrEmpty(brand))
			throw new RuntimeException("No brand specified.");

		return getBaseURI(configParams)
				+ configParams.getString(UriProperty.CONFIG_BASE_PATTERN)
				.replace("{clientType}", clientType)
				.replace("{clientVersion}", clientVersion)
				.replace("{brand}", brand);
	}
	private String getProcessUri(ConfigParams configParams) {
		// Process URIs are per subscriber, so the MSISDN must already be stored; without it,
		// IllegalStateException is thrown before any URI is built. Unlike getConfigParamsBase, the
		// version values are substituted without checks.
		String msisdn = configParams.getString(UserProperty.MSISDN);
		if (StringUtils.isNullOrEmpty(msisdn))
			throw new IllegalStateException("MSISDN unknown");

		return getBaseURI(configParams)
				+ configParams.getString(UriProperty.PROCESSES_BASE_PATTERN)
				.replace("{clientType}",
						configParams.getString(VersionProperty.CLIENT_TYPE))
				.replace("{clientVersion}",
						configParams.getString(VersionProperty.CLIENT_VERSION))
				.replace("{brand}",
						configParams.getString(VersionProperty.BRAND))
				.replace("{msisdn}", msisdn);
	}

	/**
	 * Fills the same version placeholders as getAuthBaseUri, but in the PUBLIC pattern.
	 */
	private String getNavigateAblePublicAreaUri(ConfigParams configParams) {
		return getBaseURI(configParams)
				+ configParams.getString(UriProperty.PUBLIC)
				.replace("{clientType}",
						configParams.getString(VersionProperty.CLIENT_TYPE))
				.replace("{clientVersion}",
						configParams.getString(VersionProperty.CLIENT_VERSION))
				.replace("{brand}",
						configParams.getString(VersionProperty.BRAND));
	}


	/**
	 * Prefix for all authentication requests: the endpoint plus the auth pattern, with client
	 * type, version and brand filled in.
	 */
	private String getAuthBaseUri(ConfigParams configParams) {
		return getBaseURI(configParams)
				+ configParams.getString(UriProperty.AUTH_BASE_PATTERN)
				.replace("{clientType}",
						configParams.getString(VersionProperty.CLIENT_TYPE))
				.replace("{clientVersion}",
						configParams.getString(VersionProperty.CLIENT_VERSION))
				.replace("{brand}",
						configParams.getString(VersionProperty.BRAND));
	}

	private String getBaseURI(ConfigParams configParams) {
		return configParams.getString(UriProperty.SERVER_ENDPOINT);
	}

	public Request getLogoffRequest(ConfigParams configParams) {
		String uriStr = getAuthBaseUri(configParams)
				+ configParams.getString(UriProperty.AUTH_LOGOFF);
		return new Request(URI.create(uriStr), Method.Post, null);
	}

	/**
	 * Returns the shared instance and creates it on the first call.
	 */
	public static URIFactory instance() {
		if (uriFactory == null)
			uriFactory = new URIFactory();
		return uriFactory;
	}

}
