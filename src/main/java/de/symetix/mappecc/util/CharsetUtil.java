package de.symetix.mappecc.util;

/**
 * Folds accented Latin-1 letters to plain Latin letters.
 */
public class CharsetUtil {

	private CharsetUtil() {
	}

	/**
	 * Define mappings
	 */
	private static String translate(char ch) {
		// Only the precomposed characters U+00C0 to U+00FF are mapped, except U+00F7, which passes
		// through; a letter followed by a separate combining accent keeps its accent.
		String result;
		switch (ch) {
		case '\u00c0':
			result = "A"; // LATIN CAPITAL LETTER A WITH GRAVE
			break;
		case '\u00c1':
			result = "A"; // LATIN CAPITAL LETTER A WITH ACUTE
			break;
		case '\u00c2':
			result = "A"; // LATIN CAPITAL LETTER A WITH CIRCUMFLEX
			break;
		case '\u00c3':
			result = "A"; // LATIN CAPITAL LETTER A WITH TILDE
			break;
		case '\u00c4':
			result = "A"; // LATIN CAPITAL LETTER A WITH DIAERESIS
			break;
		case '\u00c5':
			result = "A"; // LATIN CAPITAL LETTER A WITH RING ABOVE
			break;
		// One character may become two, so the output can be longer than the input: "Æ" gives
		// "Ae".
		case '\u00c6':
			result = "Ae"; // LATIN CAPITAL LETTER AE
			break;
		case '\u00c7':
			result = "C"; // LATIN CAPITAL LETTER C WITH CEDILLA
			break;
		case '\u00c8':
			result = "E"; // LATIN CAPITAL LETTER E WITH GRAVE
			break;
		case '\u00c9':
			result = "E"; // LATIN CAPITAL LETTER E WITH ACUTE
			break;
		case '\u00ca':
			result = "E"; // LATIN CAPITAL LETTER E WITH CIRCUMFLEX
			break;
		case '\u00cb':
			result = "E"; // LATIN CAPITAL LETTER E WITH DIAERESIS
			break;
		case '\u00cc':
			result = "I"; // LATIN CAPITAL LETTER I WITH GRAVE
			break;
		case '\u00cd':
			result = "I"; // LATIN CAPITAL LETTER I WITH ACUTE
			break;
		case '\u00ce':
			result = "I"; // LATIN CAPITAL LETTER I WITH CIRCUMFLEX
			break;
		case '\u00cf':
			result = "I"; // LATIN CAPITAL LETTER I WITH DIAERESIS
			break;
		case '\u00d0':
			result = "D"; // LATIN CAPITAL LETTER ETH
			break;
		case '\u00d1':
			result = "N"; // LATIN CAPITAL LETTER N WITH TILDE
			break;
		case '\u00d2':
			result = "O"; // LATIN CAPITAL LETTER O WITH GRAVE
			break;
		case '\u00d3':
			result = "O"; // LATIN CAPITAL LETTER O WITH ACUTE
			break;
		case '\u00d4':
			result = "O"; // LATIN CAPITAL LETTER O WITH CIRCUMFLEX
			break;
		case '\u00d5':
			result = "O"; // LATIN CAPITAL LETTER O WITH TILDE
			break;
		case '\u00d6':
			result = "O"; // LATIN CAPITAL LETTER O WITH DIAERESIS
			break;
		// Not a letter, yet it is mapped to the look-alike ASCII "x".
		case '\u00d7':
			result = "x"; // MULTIPLICATION SIGN
			break;
		case '\u00d8':
			result = "O"; // LATIN CAPITAL LETTER O WITH STROKE
			break;
		case '\u00d9':
			result = "U"; // LATIN CAPITAL LETTER U WITH GRAVE
			break;
		case '\u00da':
			result = "U"; // LATIN CAPITAL LETTER U WITH ACUTE
			break;
		case '\u00db':
			result = "U"; // LATIN CAPITAL LETTER U WITH CIRCUMFLEX
			break;
		case '\u00dc':
			result = "U"; // LATIN CAPITAL LETTER U WITH DIAERESIS
			break;
		case '\u00dd':
			result = "Y"; // LATIN CAPITAL LETTER Y WITH ACUTE
			break;
		// Thorn becomes "p" in both upper and lower case.
		case '\u00de':
			result = "p"; // LATIN CAPITAL LETTER THORN
			break;
		// Becomes "ss", so "Straße" turns into "Strasse".
		case '\u00df':
			result = "ss"; // LATIN SMALL LETTER SHARP S
			break;
		case '\u00e0':
			result = "a"; // LATIN SMALL LETTER A WITH GRAVE
			break;
		case '\u00e1':
			result = "a"; // LATIN SMALL LETTER A WITH ACUTE
			break;
		case '\u00e2':
			result = "a"; // LATIN SMALL LETTER A WITH CIRCUMFLEX
			break;
		case '\u00e3':
			result = "a"; // LATIN SMALL LETTER A WITH TILDE
			break;
		case '\u00e4':
			result = "a"; // LATIN SMALL LETTER A WITH DIAERESIS
			break;
		case '\u00e5':
			result = "a"; // LATIN SMALL LETTER A WITH RING ABOVE
			break;
		case '\u00e6':
			result = "ae"; // LATIN SMALL LETTER AE
			break;
		case '\u00e7':
			result = "c"; // LATIN SMALL LETTER C WITH CEDILLA
			break;
		case '\u00e8':
			result = "e"; // LATIN SMALL LETTER E WITH GRAVE
			break;
		case '\u00e9':
			result = "e"; // LATIN SMALL LETTER E WITH ACUTE
			break;
		case '\u00ea':
			result = "e"; // LATIN SMALL LETTER E WITH CIRCUMFLEX
			break;
		case '\u00eb':
			result = "e"; // LATIN SMALL LETTER E WITH DIAERESIS
			break;
		case '\u00ec':
			result = "i"; // LATIN SMALL LETTER I WITH GRAVE
			break;
		case '\u00ed':
			result = "i"; // LATIN SMALL LETTER I WITH ACUTE
			break;
		case '\u00ee':
			result = "i"; // LATIN SMALL LETTER I WITH CIRCUMFLEX
			break;
		case '\u00ef':
			result = "i"; // LATIN SMALL LETTER I WITH DIAERESIS
			break;
		case '\u00f0':
			result = "d"; // LATIN SMALL LETTER ETH
			break;
		case '\u00f1':
			result = "n"; // LATIN SMALL LETTER N WITH TILDE
			break;
		case '\u00f2':
			result = "o"; // LATIN SMALL LETTER O WITH GRAVE
			break;
		case '\u00f3':
			result = "o"; // LATIN SMALL LETTER O WITH ACUTE
			break;
		case '\u00f4':
			result = "o"; // LATIN SMALL LETTER O WITH CIRCUMFLEX
			break;
		case '\u00f5':
			result = "o"; // LATIN SMALL LETTER O WITH TILDE
			break;
		case '\u00f6':
			result = "o"; // LATIN SMALL LETTER O WITH DIAERESIS
			break;
		case '\u00f8':
			result = "o"; // LATIN SMALL LETTER O WITH STROKE
			break;
		case '\u00f9':
			result = "u"; // LATIN SMALL LETTER U WITH GRAVE
			break;
		case '\u00fa':
			result = "u"; // LATIN SMALL LETTER U WITH ACUTE
			break;
		case '\u00fb':
			result = "u"; // LATIN SMALL LETTER U WITH CIRCUMFLEX
			break;
		case '\u00fc':
			result = "u"; // LATIN SMALL LETTER U WITH DIAERESIS
			break;
		case '\u00fd':
			result = "y"; // LATIN SMALL LETTER Y WITH ACUTE
			break;
		case '\u00fe':
			result = "p"; // LATIN SMALL LETTER THORN
			break;
		case '\u00ff':
			result = "y"; // LATIN SMALL LETTER Y WITH DIAERESIS
			break;
		// Every other character, including anything beyond Latin-1, is kept as is, so the result
		// is not guaranteed to be ASCII.
		default:
			result = Character.toString(ch);
		}
		return result;
	}

	/**
	 * A null string throws NullPointerException. Works per char, so both halves of a surrogate
	 * pair pass through unchanged.
	 */
	public static String toBasicLatin(String string) {
		char[] chars = string.toCharArray();
		StringBuilder builder = new StringBuilder();

		for (char ch : chars) {
			builder.append(translate(ch));
		}

		return builder.toString();
	}
}
