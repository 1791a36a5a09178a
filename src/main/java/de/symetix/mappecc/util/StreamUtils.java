package de.symetix.mappecc.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class StreamUtils {

	private StreamUtils() { }

	/**
	 * Reads only as many bytes as available() reports and stops as soon as it reports 0, so data
	 * that has not yet arrived is not waited for. The stream is left open.
	 */
	public static byte[] readAll(InputStream stream) throws IOException {
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int available;

		do {

			available = stream.available();
			if (available > 0) {
				int bytesRead = stream.read(buf, 0, Math.min(available, buf.length));
				if (bytesRead > 0) {
					res.write(buf, 0, bytesRead);
				}
			}

		} while (available > 0);

		return res.toByteArray();
	}

	public static String[] readLines(InputStream inStream) throws IOException {
		// InputStreamReader without a charset decodes with the platform default charset. The
		// stream is not closed here.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
		List<String> lines = new ArrayList<String>();
		String line = reader.readLine();
		while (line != null) {
			lines.add(line);
			line = reader.readLine();
		}
		return CollectionUtils.toArray(lines);
	}

	//
	// Escaping special chars for File-Path components
	//
	private static final char SPECIAL_PATH_ESCAPE_CHAR = '!';

	/**
	 * Positions pair up with SPECIAL_PATH_REPLACE_CHARS, so '/' becomes "!s" and a literal '!'
	 * becomes "!!". For example, "a/b:c" escapes to "a!sb!cc".
	 */
	private static final char[] SPECIAL_PATH_CHARS = new char[] { '/', '*', '?', ':', '\\' };
	private static final char[] SPECIAL_PATH_REPLACE_CHARS = new char[] { 's', 'a', 'q', 'c', 'b' };

	private static final StringEscaper SPECIAL_PATH_CHAR_ESCAPER = new StringEscaper(
				SPECIAL_PATH_ESCAPE_CHAR, SPECIAL_PATH_CHARS, SPECIAL_PATH_REPLACE_CHARS);

	/**
	 * Encodes the input {@code unescapedPath}'s special chars so that the returned string is
	 * is not containing any of the contained characters in the {@link #SPECIAL_PATH_CHARS}
	 * array, which is useful for making safe strings for being used as part of a File-Path,
	 * which usually has some special characters in it's value range constrains
	 *
	 * @param	unescapedPath	The path to bo safely encoded (if needed)
	 * @return					The input {@code unescapedPath} with its special path constrained plus escaping char
	 * 							characters replaced by safe escaping char sequences
	 */
	public static String escapeSpecialPathChars(String unescapedPath) {
		return SPECIAL_PATH_CHAR_ESCAPER.escape(unescapedPath);
	}

	/**
	 * Decodes the input {@code escapedPath}'s special encoded sequences so that
	 * the input {@link #escapeSpecialPathChars(String)}'s function is reverted
	 *
	 * @param	escapedPath	The path encoded using {@link #escapeSpecialPathChars(String)}
	 * @return				The input {@code escapedPath} with its escaping char sequences replaced
	 * 						by the original characters, or {@code null} if it is not validly escaped
	 */
	public static String unescapeSpecialPathChars(String escapedPath) {
		return SPECIAL_PATH_CHAR_ESCAPER.unescape(escapedPath);
	}

}
