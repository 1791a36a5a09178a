package de.symetix.mappecc.i18n;

import java.util.Locale;

/**
 * A default locale resolver returning always
 * the german locale.
 * 
 */
public class DefaultLocaleProvider implements LocaleProvider {

	@Override
	public Locale getLocale() {
		return Locale.GERMAN;
	}

}
