/*
 * Validates SIM serials that start with a fixed prefix and end in a check digit, and builds such
 * serials from short mappings. simplifyAndCheckSimNo undoes pair-swapped input, strips the prefix
 * and passes the rest to checkSimSyntax. That method tests length, characters and all-zero
 * content, and lastly the checksum from computeLuhnCardNumber. getFakeSimSerialBySimulatorMapping
 * uses the same checksum to append a check digit.
 */
package de.symetix.mappecc.util;

import java.util.regex.Pattern;

public class SimUtils {

	public static final String FULL_SIM_PREFIX = "894921";

	private static final int SIM_LENGTH_MIN = 12;
	private static final int SIM_LENGTH_MIN_WITHOUT_CHECKSUM = SIM_LENGTH_MIN - 1;

	private static final int SIM_LENGTH_MAX = 13;
	public static final int SIM_LENGTH_MAX_WITHOUT_CHECKSUM = SIM_LENGTH_MAX - 1;

	public static final String SIM_PATTERN = "[ fF]*[0-9]{17,20}[ fF]*";

	private static final String FULL_SIM_PREFIX_SWAPPED = swapPairs(FULL_SIM_PREFIX);

	private static final Pattern nonDigitPattern;

	public enum InventoryCheckState {
		OK,
		INVALID_LENGTH_TOO_SHORT,
		INVALID_LENGTH_TOO_LONG,
		INVALID_CHARACTERS,
		INVALID_NULL_CHARS,
		INVALID_CHECKSUM
	};

	static {
		// matches() must cover the whole string, so the surrounding .* make it succeed when any
		// single character is a non-digit.
		nonDigitPattern = Pattern.compile(".*\\D.*");
	}

	protected SimUtils() { }

	/**
	 * Gets the sim serial given as fullSimNo without surrounding characters. Leading and trailing
	 * spaces and f/F characters are removed, as is a trailing "00" of a 20 character serial.
	 */
	public static String removeSimNoPrefixOrPostfix(String fullSimNo) {
		String reconstructedSimSerial = fullSimNo;
		// a sim with 20 digits is assumed to carry an appended '00', which is removed
		if (reconstructedSimSerial.length() == 20) {
			// The length test counts padding characters too, since trimming happens only
			// afterwards.
			reconstructedSimSerial = reconstructedSimSerial.replaceAll("00$", "");
		}
		reconstructedSimSerial = reconstructedSimSerial.replaceAll("^[ fF]*", "");
		reconstructedSimSerial = reconstructedSimSerial.replaceAll("[ fF]*$", "");
		return reconstructedSimSerial;
	}

	/**
	 * If the given SIM serial number is valid, this method returns the simplified version (without prefix),
	 * else it throws an IllegalSimNumber exception.
	 */
	public static String simplifyAndCheckSimNo(String fullSimNo) throws IllegalSimNumber {
		if (fullSimNo == null) {
			return null;
		}

		// The whole input is swapped back only when its length is even; otherwise it stays as
		// given and must still pass the prefix test.
		if (fullSimNo.startsWith(FULL_SIM_PREFIX_SWAPPED)) {
			fullSimNo = swapPairs(fullSimNo);
		}
		if (!fullSimNo.startsWith(FULL_SIM_PREFIX)) {
			throw new IllegalSimNumber();
		}

		String simplfiedSimNo = fullSimNo.substring(FULL_SIM_PREFIX.length());
		InventoryCheckState simCheckState = checkSimSyntax(simplfiedSimNo);
		if (!InventoryCheckState.OK.equals(simCheckState)) {
			// An empty remainder, as for the prefix alone, yields a null state, so the exception
			// gets null as its message.
			throw new IllegalSimNumber(simCheckState != null ? simCheckState.toString() : null);
		}
		return simplfiedSimNo;
	}

	/**
	 * Swaps adjacent characters, e.g. "1234" becomes "2143"; odd-length strings are returned
	 * unchanged.
	 */
	private static String swapPairs(String value) {
		int length = value.length();
		if (length % 2 == 0) {
			return value.replaceAll("(.)(.)", "$2$1");
		} else {
			return value;
		}
	}

	public static boolean isSimNoValid(String fullSimNo) {
		boolean valid = false;
		String simplfiedSimNo = null;
		try {
			 simplfiedSimNo = simplifyAndCheckSimNo(fullSimNo);
			 if (!StringUtils.isNullOrEmpty(simplfiedSimNo)) {
				valid = true;
			}
		} catch (IllegalSimNumber e) {
			// invalid numbers are reported as not valid
		}
		return valid;
	}


	/**
	 * The first failing check decides; null or empty input yields null instead of a state, and
	 * only 12 or 13 digits can pass.
	 */
	protected static InventoryCheckState checkSimSyntax(String simNo) {
		InventoryCheckState state;
		if (StringUtils.isNullOrEmpty(simNo)) {
			state = null;
		} else if (simNo.length() < SIM_LENGTH_MIN) {
			state = InventoryCheckState.INVALID_LENGTH_TOO_SHORT;
		} else if (simNo.length() > SIM_LENGTH_MAX) {
			state = InventoryCheckState.INVALID_LENGTH_TOO_LONG;
		} else if (nonDigitPattern.matcher(simNo).matches()) {
			state = InventoryCheckState.INVALID_CHARACTERS;
		} else {
			// Counts leading zeros up to the first other digit, so the count reaches the length
			// only for an all-zero serial.
			int zeroCounter = 0;
			for (char c : simNo.toCharArray()) {
				if (c != '0') {
					break;
				} else {
					zeroCounter++;
				}
			}
			if (zeroCounter == simNo.length()) {
				state = InventoryCheckState.INVALID_NULL_CHARS;
			} else {
				boolean luhnResult = luhnAlgorithmForSim(simNo);
				if (!luhnResult) {
					state = InventoryCheckState.INVALID_CHECKSUM;
				} else {
					state = InventoryCheckState.OK;
				}
			}
		}

		return state;
	}

	private static boolean luhnAlgorithmForSim(String simNo) {

		String checkSumDigit = simNo.substring(simNo.length() - 1, simNo.length());
		String cardNumberValueWithoutCheckSumDigit = simNo.substring(0, simNo.length() - 1);
		int checkSum = computeLuhnCardNumber(cardNumberValueWithoutCheckSumDigit);
		int lastDigitInt = Integer.decode(checkSumDigit);
		return checkSum == lastDigitInt;
	}

	/**
	 * Reads exactly the first 11 characters: shorter input throws StringIndexOutOfBoundsException
	 * and further characters are ignored.
	 */
	public static int computeLuhnCardNumber(String cardNumberWithoutLastDigit) {
		int summe = 38;
		for (int i = 0; i <= 10; i++) {
			String wertStr = String.valueOf(cardNumberWithoutLastDigit.charAt(i));
			Integer wert = Integer.decode(wertStr);
			// Even indexes are doubled, and a two-digit product adds its digit sum, e.g. 7 gives
			// 14, adding 5.
			if ((i + 1) % 2 == 1) {
				wertStr = Integer.toString(wert * 2);
				if (wertStr.length() == 2) {
					summe += Integer.decode(String.valueOf(wertStr.charAt(0)));
					summe += Integer.decode(String.valueOf(wertStr.charAt(1)));
				} else {
					summe += Integer.decode(wertStr);
				}
			} else {
				summe += wert;
			}
		}

		// Returns the digit that brings the sum up to a multiple of ten.
		Integer check = summe % 10;
		if (check != 0) {
			check = 10 - check;
		}
		return check;
	}

	public static String getFakeSimSerialBySimulatorMapping(String simulatorMapping) {
		// extend user ID for luhn algorithm

		while (simulatorMapping.length() < SIM_LENGTH_MIN_WITHOUT_CHECKSUM) {
			// Longer mappings are not shortened, and only their first 11 characters enter the
			// checksum.
			simulatorMapping = "0" + simulatorMapping;   // pad left with zeros
		}
		int checksum = computeLuhnCardNumber(simulatorMapping);
		// For "42" the padded value is "00000000042", the sum is 38 + 4 + 2*2 = 46 and the check
		// digit is 4, so the result is the prefix followed by "000000000424".
		return FULL_SIM_PREFIX + simulatorMapping + Integer.toString(checksum);
	}

}
