/*
 * Joins strings into one separator-delimited text and splits it back. Each separator and escape
 * character inside an entry is escaped through a StringEscaper, so only the joining separators
 * stay raw. With the defaults, concatenate("a,b", "c$") gives "a$cb,c$$", and tokenize turns that
 * back into both originals.
 */
package de.symetix.mappecc.util;

import java.util.ArrayList;
import java.util.List;

public class StringTokenizer {

	private char separatorChar = ',';
	private char escapeChar = '$';
	private char separatorReplaceChar = 'c';

	public StringTokenizer() { }

	public StringTokenizer(char separatorChar, char escapeChar, char separatorReplaceChar) {
		this.separatorChar = separatorChar;
		this.escapeChar = escapeChar;
		this.separatorReplaceChar = separatorReplaceChar;
	}

	/**
	 * Built lazily by getEscaper from the three characters; each setter clears it so the next call
	 * rebuilds it with the new values.
	 */
	private StringEscaper escaper = null;

	public String concatenate(String... strings) {
		final String result;

		if (strings == null) {
			result = null;
		} else {
			final StringBuilder builder = new StringBuilder();

			if (strings == null) {
				result = "";
			} else {
				final StringEscaper escaper = getEscaper();

				boolean isFirst = true;
				// A null entry makes escape throw IllegalArgumentException; an empty array yields
				// an empty string.
				for (final String entry : strings) {
					if (isFirst) {
						isFirst = false;
					} else {
						builder.append(separatorChar);
					}

					builder.append(escaper.escape(entry));
				}
				result = builder.toString();
			}
		}

		return result;
	}

	public String[] tokenize(String encoded) {
		final String[] result;

		if (encoded == null) {
			result = null;
		} else {
			final String[] tokens = StringUtils.splitNoRegex(encoded, separatorChar);

			List<String> res = new ArrayList<String>();

			StringEscaper escaper = getEscaper();

			for (String token : tokens) {
				// A token with a dangling or unknown escape unescapes to null, which lands in the
				// result array as a null entry.
				res.add(escaper.unescape(token));
			}

			result = CollectionUtils.toArray(res);
		}

		return result;
	}

	private StringEscaper getEscaper() {
		if (escaper == null) {
			escaper = new StringEscaper(escapeChar, new char[] { separatorChar }, new char[] { separatorReplaceChar });
		}
		return escaper;
	}

	public char getEscapeChar() {
		return escapeChar;
	}

	private void resetEscaper() {
		escaper = null;
	}

	public void setEscapeChar(char escapeChar) {
		resetEscaper();
		this.escapeChar = escapeChar;
	}

	public char getSeparatorChar() {
		return separatorChar;
	}

	public void setSeparatorChar(char separatorChar) {
		resetEscaper();
		this.separatorChar = separatorChar;
	}

	public char getSeparatorReplaceChar() {
		return separatorReplaceChar;
	}

	public void setSeparatorReplaceChar(char separatorReplaceChar) {
		resetEscaper();
		this.separatorReplaceChar = separatorReplaceChar;
	}

}
