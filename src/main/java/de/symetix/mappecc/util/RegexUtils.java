package de.symetix.mappecc.util;

import java.util.Arrays;

/**
 * Helper class for escaping regular expressions.
 *
 */
public class RegexUtils {

	private static final char[] REGEX_SPECIAL_CHARACTERS;

	static {
		// Only these characters are escaped, each with one backslash; for example, a.b becomes
		// a\.b.
		char[] specialChars = "([{\\^-$|]})?*+.".toCharArray();
		Arrays.sort(specialChars); // required precondition for the binary search
		REGEX_SPECIAL_CHARACTERS = specialChars;
	}

	private RegexUtils() {
		/* Utility class */
	}

	/**
	 * Escapes the regular expression special characters of the specified <code>String</code> by prefixing each of them
	 * with a backslash.
	 *
	 * @param str
	 *            The String whose characters are to be escaped
	 * @return The escaped String, or <code>null</code> if str is <code>null</code>
	 */
	public static String escape(String str) {
		String result;
		if (str == null) {
			result = null;
		} else {
			// Capacity covers the worst case, where every character is escaped.
			StringBuilder sb = new StringBuilder(str.length() * 2);
			for (char c : str.toCharArray()) {
				if (Arrays.binarySearch(REGEX_SPECIAL_CHARACTERS, c) >= 0) {
					sb.append('\\');
				}
				sb.append(c);
			}
			result = sb.toString();

		}
		return result;
	}

}
