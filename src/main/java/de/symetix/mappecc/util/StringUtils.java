package de.symetix.mappecc.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for strings.
 */
public final class StringUtils {

	private StringUtils() {
		/* private Utility class */
	}

	public static boolean isNullOrEmpty(String s) {
		return (s == null) || (s.length() == 0);
	}

	/**
	 * null stays null, anything else gives its toString().
	 */
	public static String toStringNullable(Object o) {
		return (o == null) ? null : o.toString();
	}

	/**
	 * Splits at each separator char without regular expressions; empty tokens are kept, so
	 * "a,,b," gives "a", "", "b" and "".
	 */
	public static String[] splitNoRegex(String s, char separator) {
		List<String> tokens = new ArrayList<String>();
		int start = 0;
		int pos;
		while ((pos = s.indexOf(separator, start)) != -1) {
			tokens.add(s.substring(start, pos));
			start = pos + 1;
		}
		tokens.add(s.substring(start));
		return tokens.toArray(new String[tokens.size()]);
	}
}
