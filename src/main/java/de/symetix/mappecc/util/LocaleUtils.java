package de.symetix.mappecc.util;

import java.util.Locale;

/**
 * Helper class for all locale related stuff
 * 
 * 
 */
public final class LocaleUtils {

	private LocaleUtils() {
		/* private Utility class */
	}

	/**
	 * Parse a String which contains a Locale key
	 * 
	 * @param valStr
	 * @return the generated locale
	 */
	public static Locale parseLocale(String valStr) {
		// Accepts up to three '_'-separated parts; for example, "de_DE" gives language de and
		// country DE. A fourth part is rejected after splitting.
		String[] tokens = StringUtils.splitNoRegex(valStr, '_');
		String language;
		if (tokens.length > 0) {
			language = tokens[0];
		} else {
			language = "";
		}
		String country;
		if (tokens.length > 1) {
			country = tokens[1];
		} else {
			country = "";
		}
		String variant;
		if (tokens.length > 2) {
			variant = tokens[2];
		} else {
			variant = "";
		}
		if (tokens.length > 3) {
			throw new IllegalArgumentException("'" + valStr + "' is not a legal locale.");
		}
		return new Locale(language, country, variant);
	}

}
