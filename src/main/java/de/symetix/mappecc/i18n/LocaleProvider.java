package de.symetix.mappecc.i18n;

import java.util.Locale;

/**
 * Providing access to the current Locale.
 * Implementation have to handle thread local identification
 * of the correct locale.
 *
 */
public interface LocaleProvider {

	/** 
	 * Returns the local specific to the current request/thread.
	 * 
	 * @return Locale
	 */
	Locale getLocale();

}
