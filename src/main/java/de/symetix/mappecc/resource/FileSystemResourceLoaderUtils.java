/*
 * Converts between a list of name tokens and a single file name. concatAndEscapeFileNameTokens
 * joins the tokens with the shared tokenizer, which is set up with a separator, an escape and a
 * replacement character, and then applies StreamUtils path escaping. tokenizeAndUnscapeFileName
 * undoes the two steps in the reverse order.
 */
package de.symetix.mappecc.resource;

import de.symetix.mappecc.util.StreamUtils;
import de.symetix.mappecc.util.StringTokenizer;

class FileSystemResourceLoaderUtils {

	private static final char SEPARATOR_REPACE_CHAR = 'e';
	private static final char SEPARATOR_CHAR = '$';
	private static final char ESCAPE_CHAR = '~';
	
	/**
	 * One static tokenizer serves every call. Both loaders and finders in this package reach it
	 * only through these two methods.
	 */
	private final static StringTokenizer tokenizer = new StringTokenizer(SEPARATOR_CHAR, ESCAPE_CHAR, SEPARATOR_REPACE_CHAR);

	private FileSystemResourceLoaderUtils() {}
	
	public static String concatAndEscapeFileNameTokens(final String... tokens) {
		return StreamUtils.escapeSpecialPathChars(tokenizer.concatenate(tokens));
	}
	
	public static String[] tokenizeAndUnscapeFileName(final String input) {
		return tokenizer.tokenize(StreamUtils.unescapeSpecialPathChars(input));
	}
}
