/*
 * Tests how MsisdnUtils handles German mobile numbers. Typed spellings are normalised to a
 * 49-prefixed run of digits and checked for validity, and bare or national numbers are extracted.
 * Normalised numbers turn back into a national user name, and display formatting puts a hyphen
 * after the national prefix. It also covers prefix-based recognition and the splitting of a search
 * pattern into prefix and rest.
 */
package de.symetix.mappecc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MsisdnUtilsTest {

	@Test
	public void numbersAreNormalisedToTheInternationalFormAndValidated() {
		// Plus sign, national 0, international 00 and the bare form, with spaces, brackets,
		// slashes or hyphens, all give the same twelve digits.
		for (String typed : new String[] {"+49 (170) 123-4567", "0170/1234567", "0049 170 1234567", "491701234567"}) {
			assertEquals(typed, "491701234567", MsisdnUtils.getNormalizedMsisdn(typed));
			assertTrue(typed, MsisdnUtils.isValidMsisdn(typed));
		}
		assertNull(MsisdnUtils.getNormalizedMsisdn(null));
		// Rejected here: a landline prefix, eleven digits, sixteen digits, and a trailing letter.
		for (String invalid : new String[] {"030 1234567", "49170123456", "4917012345678901", "491701234567x"}) {
			assertFalse(invalid, MsisdnUtils.isValidMsisdn(invalid));
		}
		// The "(0)" national digit written after +49 is dropped.
		assertEquals("491701234567", MsisdnUtils.extractMsisdnNumber("+49 (0)170 1234567"));
		assertEquals("491701234567", MsisdnUtils.extractSubscriberNumber("01701234567"));
		assertEquals("491701234567", MsisdnUtils.extractSubscriberNumber("1701234567"));
		// A landline number, a number that is too short and a plus-prefixed number each make the
		// extraction throw NumberFormatException.
		for (String wrong : new String[] {"0301234567", "4917012", "+491701234567"}) {
			try {
				MsisdnUtils.extractSubscriberNumber(wrong);
				fail(wrong);
			} catch (NumberFormatException expected) {
			}
		}
		assertEquals("01701234567", MsisdnUtils.getUsernameForMsisdn("491701234567"));
	}

	@Test
	public void numbersAreShownNationallyWithTheirPrefixApart() {
		assertEquals("0177-1234567", MsisdnUtils.formatMsisdn("+49 177 1234567"));
		assertEquals("01577-1234567", MsisdnUtils.formatMsisdn("01577 1234567"));
		assertEquals("0170-1234567", MsisdnUtils.formatMsisdn("491701234567"));
		assertEquals("1234567", MsisdnUtils.formatMsisdn("123-4567"));
		// A null number formats as an empty string, not null.
		assertEquals("", MsisdnUtils.formatMsisdn(null));
		assertTrue(MsisdnUtils.isAnMsisdnAccordingToPrefix("01771234567"));
		// 0170 is a valid prefix for normalising, yet this check rejects it while accepting 0177.
		assertFalse(MsisdnUtils.isAnMsisdnAccordingToPrefix("01701234567"));
		// "015771" splits into the normalised prefix "491577" and the remaining "1"; "0177" leaves
		// no digits after its prefix and gives null.
		assertArrayEquals(new String[] {"491577", "1"}, MsisdnUtils.splitPrefixContainingSearchPattern("015771"));
		assertNull(MsisdnUtils.splitPrefixContainingSearchPattern("0177"));
	}
}
