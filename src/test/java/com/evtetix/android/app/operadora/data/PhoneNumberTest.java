/*
 * Unit tests of PhoneNumber parsing that need no Android runtime. Each case builds a number from a
 * dial string and checks the parts split off: country, carrier and area codes, subscriber number,
 * extension and special prefix. It also checks the mobile, foreign, special and national flags.
 * Spaces, dashes, parentheses and plus signs appear in many layouts, so the tests also fix that
 * separators never reach the stored digits.
 */
package com.evtetix.android.app.operadora.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A Brazilian dial string split into its parts. */
public class PhoneNumberTest {

	@Test
	public void splitsBrazilianDialStrings() {
		// The subscriber number is eight digits here, and isMobile is still true for it.
		PhoneNumber mobile = new PhoneNumber("(11) 8765-4321");
		assertEquals("11", mobile.getAreaCode());
		assertEquals("87654321", mobile.getNumber());
		assertTrue(mobile.isMobile());

		// After the leading 0 comes the two-digit carrier code, then the area code, e.g. 21 then
		// 11.
		PhoneNumber withCarrier = new PhoneNumber("0 21 11 98765-4321");
		assertEquals("21", withCarrier.getOperator());
		assertEquals("11", withCarrier.getAreaCode());
		assertEquals("987654321", withCarrier.getNumber());

		PhoneNumber international = new PhoneNumber("+55 11 98765-4321");
		assertEquals("55", international.getCountryCode());
		assertEquals("11", international.getAreaCode());
		assertFalse(international.isForeign());

		// Everything from the comma on is kept as the extension, comma included, and left out of
		// the number.
		PhoneNumber landline = new PhoneNumber("11 3456-7890,12");
		assertEquals("34567890", landline.getNumber());
		assertEquals(",12", landline.getExtension());
		assertFalse(landline.isMobile());
	}

	@Test
	public void collectPrefixesAreStripped() {
		// The 9090 prefix is recognized and removed, leaving the same area code and number as
		// without it.
		PhoneNumber collect = new PhoneNumber("9090 11 8765-4321");
		assertTrue(collect.hasCarrierPrefix());
		assertEquals("11", collect.getAreaCode());
		assertEquals("87654321", collect.getNumber());

		// The 90 form also carries a carrier code, which is kept as the operator.
		PhoneNumber collectWithCarrier = new PhoneNumber("90 21 11 3456-7890");
		assertTrue(collectWithCarrier.hasCarrierPrefix());
		assertEquals("21", collectWithCarrier.getOperator());
		assertEquals("11", collectWithCarrier.getAreaCode());
	}

	/** The country calling code is the longest known one after + or 00. */
	@Test
	public void foreignNumbersSplitOffTheirCountryCode() {
		PhoneNumber usa = new PhoneNumber("+1 415 555 1234");
		assertTrue(usa.isForeign());
		assertEquals("1", usa.getCountryCode());
		assertEquals("4155551234", usa.getNumber());

		// Both + and 00 introduce the country code, and the digits after it become the number.
		PhoneNumber portugal = new PhoneNumber("00 351 912 345 678");
		assertTrue(portugal.isForeign());
		assertEquals("351", portugal.getCountryCode());
		assertEquals("912345678", portugal.getNumber());

		assertEquals("44", new PhoneNumber("+44 20 7946 0000").getCountryCode());
	}

	/** Digits that no rule matches get no country code, so they are not taken as foreign. */
	@Test
	public void unmatchedNumbersKeepNoCountryCode() {
		PhoneNumber sevenDigits = new PhoneNumber("123-4567");
		assertTrue(sevenDigits.isParsed());
		assertNull(sevenDigits.getCountryCode());
		assertEquals("1234567", sevenDigits.getNumber());

		// +999 matches no known code, so the number gets no country code and is not foreign.
		PhoneNumber unknownCode = new PhoneNumber("+999 1234 5678");
		assertNull(unknownCode.getCountryCode());
		assertFalse(unknownCode.isForeign());
	}

	/** Service codes, short codes and too-short input are special; asking if they are national must not fail. */
	@Test
	public void specialNumbers() {
		// A service code, a five-digit short code and an 0800 number each count as special and not
		// national.
		for (String number : new String[] { "*21#", "12345", "0800 123 4567" }) {
			PhoneNumber special = new PhoneNumber(number);
			assertTrue(number, special.isSpecial());
			assertFalse(number, special.isNational());
		}
		assertEquals("*21#", new PhoneNumber("*21#").getSpecialPrefix());
		// Short codes starting with 3 or 4 are national.
		assertTrue(new PhoneNumber("4004-1234").isNational());
	}
}
