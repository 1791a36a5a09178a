package de.symetix.mappecc.resource;

import de.symetix.mappecc.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * package-internal utility class for {@link ResourceLoader}
 */
final class ResourceLoaderUtils {
	private ResourceLoaderUtils() {
	}

	/**
	 * True for null or when language, country and variant are all empty.
	 */
	private static boolean isEmptyLocale(Locale locale) {
		boolean result = true;
		if (locale != null) {
			if (!isEmptyString(locale.getCountry())) {
				result = false;
			} else if (!isEmptyString(locale.getLanguage())) {
				result = false;
			} else if (!isEmptyString(locale.getVariant())) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Drops the most specific part. A language-only locale yields null, which ends the loop in
	 * addFallbackLocales.
	 */
	private static Locale getFallbackLocale(Locale locale) {
		Locale fallbackLocale = null;
		if (locale != null) {
			if (!isEmptyString(locale.getVariant())) {
				fallbackLocale = new Locale(locale.getLanguage(), locale.getCountry());
			} else if (!isEmptyString(locale.getCountry())) {
				fallbackLocale = new Locale(locale.getLanguage());
			}
		}
		return fallbackLocale;
	}

	private static boolean isEmptyString(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	/**
	 * Builds the lookup order: the base locale chain, then null (the non-locale-specific
	 * resource), then the default locale chain. For example, base de_DE_x and default en_US give
	 * [de_DE_x, de_DE, de, null, en_US, en]. A default already in the base chain, or chain entries
	 * already present, are skipped. A null or empty base gives an immutable [null].
	 */
	public static List<Locale> getFallbackLocales(Locale baseLocale, Locale defaultLocale) {
		List<Locale> result;

		if (isEmptyLocale(baseLocale)) {
			result = Collections.singletonList((Locale) null);
		} else {
			// prepare LinkedHashSet (we are interested in uniqueness and order within this method only)
			Set<Locale> localeSet = new LinkedHashSet<Locale>();

			// first add all regular (non-system-default, i.e. "sub-locale") locales:
			addFallbackLocales(baseLocale, localeSet);

			// memorize this size:
			int baseSize = localeSet.size();

			// then add all system-default locales:
			if (defaultLocale != null && !localeSet.contains(defaultLocale)) {
				addFallbackLocales(defaultLocale, localeSet);
			}

			// convert set to list
			List<Locale> localeList = new ArrayList<Locale>(localeSet);
			result = localeList;
			// add last fallback "null", i.e. non-locale-specific resource:
			localeList.add(baseSize, null);
		}

		return result;
	}

	private static void addFallbackLocales(Locale baseLocale, Set<Locale> localeSet) {
		for (Locale locale = baseLocale; locale != null; locale = getFallbackLocale(locale)) {
			localeSet.add(locale);
		}
	}

}
