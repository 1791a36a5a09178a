package de.symetix.mappecc.util;

/**
 * Helper class for parsing a string to various types.
 * 
 * 
 */

public class ParseUtils {

	private ParseUtils() {
		/* Utility class */
	}

	/**
	 * Try to parse an string to Integer
	 * 
	 * @param possibleInteger
	 * @return the parsed number, or <code>null</code> if the string is empty or not a number
	 */
	public static Integer parseInteger(String possibleInteger) {
		Integer integer = null;
		if (!StringUtils.isNullOrEmpty(possibleInteger)) {
			try {
				// Input that is not a valid int yields null instead of an exception. This includes
				// out-of-range values and surrounding spaces.
				integer = Integer.parseInt(possibleInteger);
			} catch (NumberFormatException e) {
			}
		}
		return integer;
	}
}
