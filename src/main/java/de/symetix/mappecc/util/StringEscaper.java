package de.symetix.mappecc.util;

/**
 * Instances of this class allow to be wrap a certain string so that it is not
 * containing any of the contained characters in the {@link #source} array.
 *
 * The {@link #source} characters (such as '/', ':', '*', '?') will get replaced
 * by specific {@link #target} characters (such as 's', 'c', 'a', 'q', 'b') and
 * prefixed by an {@link #escChar} character, if the wrapped String is having
 * any of the mentioned {@link #source} characters in it, and additionally the
 * {@link #escChar} itself will be replaced by an immediate sequence of two
 * {@link #escChar}s, to allow the same wrapping effect.
 *
 * Example:
 *
 * <code>
 * 	final StringEscaper unsafePathStringEscaper = new StringEscaper(
 *			'!',
 *			new char[] { '/', '*', '?', ':', '\\' },
 *			new char[] { 's', 'a', 'q', 'c', 'b' });
 *
 *	// sample works as follows
 *	final String safeValue1 = unsafePathStringEscaper.escape("test");
 *	assertThat(safeValue1).isEqualTo("test");
 *	final String safeValue2 = unsafePathStringEscaper.escape("test!/*?:\\");
 *	assertThat(safeValue2).isEqualTo("test!!!s!a!q!c!b");
 * </code>
 */
public class StringEscaper {

	/**
	 * The escaping character chosen to be used so that the source's specials
	 * replacement characters are unambiguously possible.
	 */
	private char escChar;

	/**
	 * The set of characters which should not be contained in the output string, but will be replaced instead.
	 * For each character of {@link #source}, the corresponding character in {@link #target} is used as a replacement
	 * (textually at same position in array or in mapping).
	 */
	private char[] source;

	/**
	 * The characters which are replacing the corresponding character of the input for each escaped source character.
	 */
	private char[] target;

	/**
	 * Built from source and target. It is null while either array is null, which makes escape and
	 * unescape throw IllegalArgumentException.
	 */
	private BidirectionalMap<Character, Character> charMap;

	/**
	 * Leaves charMap null, so setSource and setTarget must both be called before use.
	 */
	public StringEscaper() { }

	public StringEscaper(char escChar, char[] source, char[] target) {
		this.escChar = escChar;
		this.source = source;
		this.target = target;
		updateCharMap();
	}

	private void updateCharMap() {
		charMap = null;
		if (source != null && target != null) {
			// Arrays of different length cannot be paired, so this throws IllegalArgumentException
			// and leaves charMap null.
			if (source.length != target.length) {
				throw new IllegalArgumentException();
			}

			charMap = new BidirectionalHashMap<Character, Character>();
			for (int i = 0; i < source.length; i++) {
				charMap.put(source[i], target[i]);
			}
		}
	}

	public char getEscChar() {
		return escChar;
	}

	/**
	 * The escape character is not part of charMap, so no rebuild is needed.
	 */
	public void setEscChar(char escChar) {
		this.escChar = escChar;
	}

	public char[] getSource() {
		return source;
	}

	public void setSource(char[] source) {
		this.source = source;
		updateCharMap();
	}

	public char[] getTarget() {
		return target;
	}

	public void setTarget(char[] target) {
		this.target = target;
		updateCharMap();
	}

	public static String escape(String text, char escChar, char[] source, char[] target) {
		return new StringEscaper(escChar, source, target).escape(text);
	}

	public static String unescape(String text, char escChar, char[] source, char[] target) {
		return new StringEscaper(escChar, source, target).unescape(text);
	}

	public String escape(String text) {
		if (text == null || charMap == null) {
			throw new IllegalArgumentException();
		}

		// In the worst case every character is escaped, which doubles the length.
		StringBuilder builder = new StringBuilder(text.length() * 2);

		for (final char curChar : text.toCharArray()) {

			final char newChar;
			final boolean needsEscape;

			// The escape character is tested first, so it is doubled even if it also appears in
			// source.
			if (curChar == escChar) {
				newChar = escChar;
				needsEscape = true;
			} else {
				Character tmpNewChar = charMap.getByKey1(curChar);
				if (tmpNewChar != null) {
					newChar = tmpNewChar;
					needsEscape = true;
				} else {
					newChar = curChar;
					needsEscape = false;
				}
			}

			if (needsEscape) {
				builder.append(escChar);
			}

			builder.append(newChar);
		}

		return builder.toString();
	}

	public String unescape(String text) {
		if (text == null || charMap == null) {
			throw new IllegalArgumentException();
		}

		StringBuilder builder = new StringBuilder(text.length());

		boolean isEscape = false;

		for (final char curChar : text.toCharArray()) {

			final char newChar;

			// The character after an escape character must be either a second escape character or
			// a target character. Anything else makes the input invalid and yields null.
			if (isEscape) {
				isEscape = false;
				if (curChar == escChar) {
					newChar = escChar;
				} else {
					Character tmpNewChar = charMap.getByKey2(curChar);
					if (tmpNewChar == null) {
						return null;
					}
					newChar = tmpNewChar;
				}
			} else {
				if (curChar == escChar) {
					isEscape = true;
				} else {
					isEscape = false;
				}
				newChar = curChar;
			}

			// The escape character itself is not appended; its meaning is resolved by the next
			// character.
			if (!isEscape) {
				builder.append(newChar);
			}
		}

		// A trailing lone escape character, e.g. "ab!", is also invalid and yields null.
		return isEscape ? null : builder.toString();
	}

}
