/*
 * Normalizes, validates, formats and splits mobile numbers held as digit strings. Most methods
 * first turn a leading "01" or "1" into "491", or "0049" into "49", and then work on that form;
 * formatMsisdnInternal and getUsernameForMsisdn turn it back into a leading "01". For numbers of
 * 12 or 13 characters the last seven are the extension and the rest the prefix, which is checked
 * against EPLUS_MSISDN_PREFIXES.
 */
package de.symetix.mappecc.util;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Helper to deal with msisdns.
 * 
 * 
 */
public final class MsisdnUtils {

	/**
	 * Separators stripped before normalizing are hyphen, slash, both parentheses, plus and space,
	 * so "+49 (177) 123-4567" becomes "491771234567".
	 */
	private static final String MATCH_MSISDN_EXTRA_CHARS_REGEX = "[-/\\(\\)\\+ ]";

	/**
	 * Prefixes in the 491 form, five or six digits long, which match the prefix lengths that 12-
	 * and 13-character numbers yield.
	 */
	private static final String[] EPLUS_MSISDN_PREFIXES = {
			"49177",
			"49178",
			"49163",
			"491577",
	};

	/**
	 * Requires "491" plus 9 to 12 further digits, 12 to 15 characters in all; matches() must cover
	 * the whole string, so trailing text fails.
	 */
	private static final Pattern MSISDN_VALID_PATTERN = Pattern.compile("^491[0-9]{9,12}");

	private MsisdnUtils() {
		/* private Utility class */
	}

	/**
	 * Removes extra characters and adds country code to the given MSISDN.
	 * 
	 * @param msisdn
	 */
	public static String getNormalizedMsisdn(String msisdn) {
		String result;
		if (msisdn == null) {
			result = null;
		} else {
			// Separators go first so that "(0177) 1234567" becomes "01771234567" and then
			// "491771234567".
			String normalizedMsisdn = removeExtraChacacters(msisdn);
			result = getMsisdnWithCountryCode(normalizedMsisdn);
		}
		return result;
	}

	/**
	 * Adds the country code of the provider to the given MSISDN.
	 * 
	 * @param msisdn
	 */
	public static String getMsisdnWithCountryCode(String msisdn) {
		// Only one leading form is rewritten, and replaceFirst hits the start because startsWith
		// has just matched there; other strings, including ones already starting with "49", come
		// back unchanged.
		if (msisdn.startsWith("01")) {
			// replace leading '0' with '49'
			msisdn = msisdn.replaceFirst("01", "491");
		} else if (msisdn.startsWith("0049")) {
			// replaces '0049'(coutry code determined by provider) with '49'
			msisdn = msisdn.replaceFirst("0049", "49");
		}
		return msisdn;
	}

	public static boolean isValidMsisdn(String msisdn) {
		// The value is normalized before matching, so "0177 1234567" passes as "491771234567".
		String normalizedMsisdn = getNormalizedMsisdn(msisdn);
		return MSISDN_VALID_PATTERN.matcher(normalizedMsisdn).matches();
	}

	private static String removeExtraChacacters(String msisdn) {
		return msisdn == null ? null : msisdn.replaceAll(MATCH_MSISDN_EXTRA_CHARS_REGEX, "");
	}

	public static String formatMsisdn(String unformattedMsisdn) {
		return formatMsisdnInternal(unformattedMsisdn, EPLUS_MSISDN_PREFIXES);
	}

	public static String formatMsisdnInternal(String unformattedMsisdn, String[] msisdnPrefixes) {
		String unformattedPattern;
		if (unformattedMsisdn == null) {
			unformattedPattern = "";
		} else {
			// Every non-digit is removed here, not just the separators that removeExtraChacacters
			// strips.
			unformattedPattern = unformattedMsisdn.replaceAll("\\D", "");

			// Only strings longer than seven digits are rewritten to the 491 form; shorter ones
			// reach the length check below and come back as bare digits.
			if (unformattedPattern.length() > 7) {
				String normalizedPattern = null;
				if (unformattedPattern.startsWith("491")) {
					normalizedPattern = unformattedPattern;
				} else if (unformattedPattern.startsWith("01")) {
					normalizedPattern = unformattedPattern.replaceFirst("01", "491");
				} else if (unformattedPattern.startsWith("1")) {
					normalizedPattern = unformattedPattern.replaceFirst("1", "491");
				}

				// With a matching prefix the result is its "01" form, a hyphen and the rest: "0177
				// 1234567" gives "491771234567" and then "0177-1234567". Without one, control
				// falls through holding the bare digits, not the 491 form.
				if (normalizedPattern != null) {
					for (String prefix : msisdnPrefixes) {
						if (normalizedPattern.startsWith(prefix)) {
							unformattedPattern =
									prefix.replaceFirst("491", "01") + "-" + normalizedPattern.replaceFirst(prefix, "");
							return unformattedPattern;
						}
					}
				} else {
					// Digits that start with none of "491", "01" or "1" come back unformatted.
					return unformattedPattern;
				}

			}

			// Only digits already in the 491 form with 12 or 13 characters get formatted here,
			// e.g. "491521234567" becomes "01521234567" and then "0152-1234567".
			if (((unformattedPattern.length() == 12) || (unformattedPattern.length() == 13)) && unformattedPattern.startsWith("491")) {
				String msisdnPattern = unformattedPattern.replaceFirst("491", "01");

				int index = msisdnPattern.length() - 7;
				unformattedPattern = msisdnPattern.substring(0, index) + "-" + msisdnPattern.substring(index, msisdnPattern.length());
			}
		}
		return unformattedPattern;
	}

	public static String extractMsisdnNumber(String allegedMsisdnNumber) throws NumberFormatException {
		String digits = allegedMsisdnNumber.replaceAll("[^0-9]", "");
		// The core number starts at the first digit 1; with at least ten digits from there,
		// whatever precedes it is dropped and "49" is added, so "+49 (0)177 1234567" gives
		// "4901771234567", then core "1771234567" and finally "491771234567". Otherwise the bare
		// digits are returned.
		int coreNumberStartInd = digits.indexOf("1");
		int length = digits.length();
		int coreNumberLength = length - coreNumberStartInd;
		if ((coreNumberStartInd >= 0) && (coreNumberLength >= 10)) {
			String coreNumber = digits.substring(coreNumberStartInd);
			digits = "49" + coreNumber;
		}

		return digits;
	}

	public static String extractSubscriberNumber(String allegedSubscriberNo) throws NumberFormatException {

		// Accepts "01", "1" or "491" at the start and returns the 491 form, e.g. "01771234567"
		// becomes "491771234567"; any other start throws before the length check.
		if (allegedSubscriberNo.startsWith("01")) {
			// replace leading '0' with '49'
			allegedSubscriberNo = "49" + allegedSubscriberNo.substring(1, allegedSubscriberNo.length());
		} else if (allegedSubscriberNo.startsWith("1")) {
			allegedSubscriberNo = "49" + allegedSubscriberNo;
		} else if (!allegedSubscriberNo.startsWith("491")) {
			throw new NumberFormatException("Invalid Subscriber Number Format (prefix invalid): " + allegedSubscriberNo);
		}

		// Only 12 or 13 characters pass, the same lengths the extension and prefix getters accept.
		if ((allegedSubscriberNo.length() < 12) || (allegedSubscriberNo.length() > 13)) {
			throw new NumberFormatException("Invalid Subscriber Number Format (length invalid): " + allegedSubscriberNo);
		}

		return allegedSubscriberNo;
	}

	public static String getMsisdnExtensionFromMsisdnNo(String msisdnNo) {
		String result;
		// The extension is the last seven characters, so a 12-character number leaves a five-digit
		// prefix and a 13-character one a six-digit prefix; other lengths give null.
		if ((msisdnNo.length() == 12) || (msisdnNo.length() == 13)) {
			result = msisdnNo.substring(msisdnNo.length() - 7);
		} else {
			result = null;
		}
		return result;
	}

	public static String getMsisdnPrefixFromMsisdnNo(String msisdnNo) {
		String result;
		if ((msisdnNo.length() == 12) || (msisdnNo.length() == 13)) {
			// Everything before the last seven characters, e.g. "491771234567" gives "49177".
			result = msisdnNo.substring(0, msisdnNo.length() - 7);
		} else {
			result = null;
		}
		return result;
	}

	public static String[] splitPrefixContainingSearchPattern(String msisdnPattern) {
		String[] parts = null;
		// Patterns under three characters are never split. The pattern is put in 491 form and cut
		// after the first listed prefix it starts with, so "0177123" gives {"49177", "123"}, while
		// "0177" alone gives null because nothing follows the prefix.
		if (msisdnPattern.length() >= 3) {
			String possiblePrefixPattern;
			if (msisdnPattern.startsWith("01")) {
				possiblePrefixPattern = "49" + msisdnPattern.substring(1);
			} else if (msisdnPattern.startsWith("1")) {
				possiblePrefixPattern = "49" + msisdnPattern;
			} else if (msisdnPattern.startsWith("491")) {
				possiblePrefixPattern = msisdnPattern;
			} else {
				// not a valid msisdn search prefix pattern
				return parts;
			}

			for (String prefix : EPLUS_MSISDN_PREFIXES) {
				if (possiblePrefixPattern.startsWith(prefix)) {
					// is a prefixed pattern, so split it up.
					if (possiblePrefixPattern.length() > prefix.length()) {
						parts = new String[] {
								prefix,
								possiblePrefixPattern.substring(prefix.length())
						};
					}
					break;
				}
			}
		}
		return parts;
	}

	public static boolean isAnMsisdnAccordingToPrefix(String possibleMsisdn) {
		// A bad start or length throws NumberFormatException from extractSubscriberNumber, which
		// propagates instead of yielding false.
		String formattedMsisdn = extractSubscriberNumber(possibleMsisdn);
		String formattedMsisdnPrefix = getMsisdnPrefixFromMsisdnNo(formattedMsisdn);
		boolean result = formattedMsisdnPrefix != null && Arrays.asList(EPLUS_MSISDN_PREFIXES).contains(formattedMsisdnPrefix);
		return result;
	}

	public static String getUsernameForMsisdn(String msisdn) {
		String result;
		if (msisdn == null) {
			result = null;
		} else {
			if (!msisdn.startsWith("491")) {
				throw new NumberFormatException("Illegal msisdn " + msisdn + " doesn't start with '491'.");
			}

			// Only the "49" is replaced by "0", so "491771234567" becomes "01771234567".
			result = "0" + msisdn.substring("49".length());
		}
		return result;
	}

}
