/*
 * Runs NumberFormatter against the network data imported by upgrade, with a pt-BR locale, so type
 * words come out in Portuguese. setUp sets one SIM's details and stores the NATIONAL options.
 * Tests then swap options through format, which writes them into AppSettings as a JSON object the
 * way the format screens do. The SIM is changed only with putDetail, never passed to updateSim,
 * yet formatting through the context alone sees those changes. The preview test relies on that.
 */
package com.evtetix.android.app.operadora.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.data.OperatorRecord;
import com.evtetix.android.app.operadora.data.PhoneNumber;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On the bundled network data: normalising, the contact number layouts, operator labels,
 * the dialled number rewritten for the SIM's carrier, and the search page's as-you-type format.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class NumberFormatterTest {

	/**
	 * Base options: the national layout with a dash separator. When a test repeats a key such as
	 * num_format_type later in the object, the later value is the one expected to take effect.
	 */
	private static final String NATIONAL = "\"num_format_type\":\"format_type_national\",\"num_format_number_separator\":\"num_separator_dash\"";

	private Context context;
	private SimInfo sim;

	/** A phone with a Claro SIM set to area code 11 in a São Paulo cell, with the bundled network data imported. */
	@Before
	public void setUp() throws Exception {
		context = TestHost.app();
		TestHost.phone(TestHost.sim(1, "05", "Claro"));
		TestHost.upgrade();
		// The choices of the SIM page
		sim = SimManager.getInstance(context).getActiveSims().get(0);
		sim.putDetail("areaCode", "11");
		// These three codes appear in the rewrites: 21 for landlines, 41 for mobiles and 23 for
		// international calls.
		sim.putDetail("carrier", "21");
		sim.putDetail("carrierCell", "41");
		sim.putDetail("carrierIntl", "23");
		format(NATIONAL);
	}

	/** Stores the format options as the format screens do. */
	private void format(String options) {
		// Wraps the pairs in braces, so callers pass bare comma-separated key/value pairs; an
		// empty string stores an empty object.
		AppSettings.getInstance(context).setFormatPreferences("{" + options + "}");
	}

	private String text(String number) {
		return NumberFormatter.formatNumberText(context, number);
	}

	private String label(String number, int type, String label, String operatorType, String operatorName) {
		OperatorRecord operator = null;
		// Scans the operators of the given type and keeps the last whose name matches. With no
		// match, buildLabel gets null.
		for (Object o : CarrierRepository.getInstance(context).getOperators(operatorType)) {
			if (((OperatorRecord) o).getName().equals(operatorName)) {
				operator = (OperatorRecord) o;
			}
		}
		PhoneLabel key = NumberFormatter.buildLabel(context, number, type, label, operator);
		// Joins the label's type and text. Phone.TYPE_CUSTOM is 0, so an expected string starting
		// with 0: is a custom label.
		return key.getType() + ":" + key.getLabel();
	}

	private String dial(String number) {
		// Passes the setUp SIM directly, so putDetail changes made inside a test apply.
		return NumberFormatter.formatForCarrier(context, new PhoneNumber(number), sim);
	}

	@Test
	public void normalizesWithTheNinthDigit() {
		// An 8 as the first local digit gains a 9, so "(11) 8765-4321" becomes 11 9 87654321.
		assertEquals("11987654321", NumberFormatter.normalizeNumber(context, "(11) 8765-4321"));
		assertEquals("21987654321", NumberFormatter.normalizeNumber(context, "(21) 8765-4321"));
		// The leading 0 and carrier 21 are dropped before the area code and number are kept.
		assertEquals("11987654321", NumberFormatter.normalizeNumber(context, "0 21 11 98765-4321"));
		// A local number starting with 3 keeps its ten digits, with no ninth digit added.
		assertEquals("1134567890", NumberFormatter.normalizeNumber(context, "(11) 3456-7890"));
		// Without an area code the SIM's is taken.
		assertEquals("11987654321", NumberFormatter.normalizeNumber(context, "8765-4321"));
		// Radio prefixes and unknown area codes get no ninth digit.
		assertEquals("1177012345", NumberFormatter.normalizeNumber(context, "(11) 7701-2345"));
		assertEquals("1087654321", NumberFormatter.normalizeNumber(context, "(10) 8765-4321"));
	}

	/** Foreign, special and too short numbers are not normalised, and formatting leaves them as typed. */
	@Test
	public void foreignSpecialAndShortNumbersAreLeftAlone() {
		for (String number : new String[] { "+1 415 555 1234", "*21#", "12345" }) {
			assertNull(number, NumberFormatter.normalizeNumber(context, number));
		}
		// A five-digit input comes back unchanged from formatNumberText.
		assertEquals("12345", text("12345"));
		assertNull(text("123-4567"));
	}

	/** Formats number with the national layout plus options, as formatNumberText does for a contact. */
	private void assertLayout(String expected, String number, String options) {
		// Appends the extra options after NATIONAL. The options string is also the assertion
		// message, so a failure names the option that was tested.
		format(NATIONAL + "," + options);
		assertEquals(options, expected, text(number));
	}

	@Test
	public void formatsContactNumbersInTheChosenLayout() {
		assertEquals("(11) 98765-4321", text("11987654321"));
		assertEquals("(21) 3456-7890", text("2134567890"));
		// An eight-digit mobile gains its ninth digit while being formatted, not just while being
		// normalised.
		assertEquals("(11) 98765-4321", text("11 8765-4321"));
		assertLayout("+55 (11) 98765-4321", "11987654321", "\"num_format_type\":\"format_type_international\"");
		assertLayout("0 21 (11) 98765-4321", "11987654321", "\"num_format_include_carrier_code\":\"21\"");
		// The zero goes inside the parentheses, giving (011).
		assertLayout("(011) 98765-4321", "11987654321", "\"num_format_zero_before_area_code\":\"true\"");
		// A carrier code takes the place of the zero.
		assertLayout("0 21 (11) 98765-4321", "11987654321", "\"num_format_zero_before_area_code\":\"true\",\"num_format_include_carrier_code\":\"21\"");
		// With no spaces and no parentheses the area code runs into the number, and the dot
		// separates only the last four digits.
		assertLayout("1198765.4321", "11987654321",
				"\"num_format_number_separator\":\"num_separator_dot\",\"num_format_no_spaces\":\"true\",\"num_format_no_parenthesis\":\"true\"");
		// With the ninth digit turned off, an eight-digit input keeps its eight digits.
		assertLayout("(11) 8765-4321", "11 8765-4321", "\"num_format_include_ninth_digit\":\"false\"");
	}

	/** Options saved without a format type or separator take the default ones. */
	@Test
	public void missingFormatTypeAndSeparatorTakeTheDefaults() {
		format("");
		assertEquals("(11) 98765-4321", text("11987654321"));
		// The rewrite for dialling still adds landline carrier 21 in the spaced layout, even with
		// empty options.
		assertEquals("0 21 (11) 3456-7890", dial("(11) 3456-7890"));
	}

	@Test
	public void ninthDigitGroupings() {
		assertLayout("(11) 987-654-321", "11987654321", "\"num_format_ninth_digit_format\":\"9digit_format_3x3x3\"");
		assertLayout("(11) 9-8765-4321", "11987654321", "\"num_format_ninth_digit_format\":\"9digit_format_1x4x4\"");
		// The nine-digit local part is split into three, two and four digits.
		assertLayout("(11) 987-65-4321", "11987654321", "\"num_format_ninth_digit_format\":\"9digit_format_3x2x4\"");
		// 8-digit numbers keep the 4-4 grouping.
		assertEquals("(21) 3456-7890", text("2134567890"));
	}

	/** The area code is left out only for numbers of the SIM's own area. */
	@Test
	public void nationalWithoutAreaCodeDropsOnlyTheHomeArea() {
		format(NATIONAL + ",\"num_format_type\":\"format_type_national_no_area_code\"");
		// Area 11 equals the SIM's area code, so it is dropped; area 21 keeps its parentheses.
		assertEquals("98765-4321", text("11987654321"));
		assertEquals("(21) 98765-4321", text("21987654321"));
	}

	@Test
	public void buildsOperatorLabels() {
		format(NATIONAL + ",\"label_format_type\":\"operator_name_dash_type\",\"label_case_format\":\"label_keep_case\"");
		assertEquals("0:Vivo - Celular", label("11987654321", Phone.TYPE_MOBILE, null, "MOBILE", "Vivo"));
		// A landline operator gets the word Fixo after its name, and TYPE_HOME becomes Casa.
		assertEquals("0:Embratel Fixo - Casa", label("1134567890", Phone.TYPE_HOME, null, "LAND", "Embratel"));
		format(NATIONAL + ",\"label_format_type\":\"operator_type_par_name\",\"label_case_format\":\"label_uppercase\"");
		assertEquals("0:CELULAR (VIVO)", label("11987654321", Phone.TYPE_MOBILE, null, "MOBILE", "Vivo"));
		format(NATIONAL + ",\"label_format_type\":\"operator_name_par_type\",\"label_case_format\":\"label_mixed_case\"");
		// TYPE_WORK_MOBILE maps to Celular Comercial, and mixed case capitalises each word.
		assertEquals("0:Claro (Celular Comercial)", label("11987654321", Phone.TYPE_WORK_MOBILE, null, "MOBILE", "Claro"));
		format(NATIONAL + ",\"label_format_type\":\"operator_name_only\",\"label_case_format\":\"label_lowercase\"");
		assertEquals("0:claro", label("11987654321", Phone.TYPE_MOBILE, null, "MOBILE", "Claro"));
	}

	/** A custom label that repeats the operator and its type word becomes the plain phone type. */
	@Test
	public void customLabelsLoseTheOperatorName() {
		format(NATIONAL + ",\"label_format_type\":\"operator_type_only\",\"label_case_format\":\"label_keep_case\"");
		// The custom text names the operator and a type word, so the result becomes TYPE_HOME with
		// the plain word Casa.
		assertEquals(Phone.TYPE_HOME + ":Casa", label("11987654321", 0, "Claro Casa", "MOBILE", "Claro"));
		assertEquals(Phone.TYPE_WORK + ":Trabalho", label("11987654321", 0, "Claro Móvel (Trabalho)", "MOBILE", "Claro"));
		format(NATIONAL + ",\"label_format_type\":\"operator_name_dash_type\",\"label_case_format\":\"label_mixed_case\"");
		// Text that is not a phone type stays custom (type 0) and is recased word by word, keeping
		// its accents.
		assertEquals("0:Claro - Sítio do João", label("11987654321", 0, "sítio DO joão", "MOBILE", "Claro"));
	}

	/** Radio and landline words are added unless turned off; the mobile word only when turned on. */
	@Test
	public void typeWordsFollowTheInsertOptions() {
		format(NATIONAL + ",\"label_format_type\":\"operator_name_only\",\"label_case_format\":\"label_keep_case\"");
		assertEquals("0:Nextel Rádio", label("1177012345", Phone.TYPE_MOBILE, null, "RADIO", "Nextel"));
		assertEquals("0:Embratel Fixo", label("1134567890", Phone.TYPE_HOME, null, "LAND", "Embratel"));
		assertEquals("0:Vivo", label("11987654321", Phone.TYPE_MOBILE, null, "MOBILE", "Vivo"));
		format(NATIONAL + ",\"label_format_type\":\"operator_name_only\",\"label_case_format\":\"label_keep_case\",\"label_insert_radio_text\":\"false\","
				+ "\"label_insert_landline_text\":\"false\",\"label_insert_mobile_text\":\"true\"");
		assertEquals("0:Nextel", label("1177012345", Phone.TYPE_MOBILE, null, "RADIO", "Nextel"));
		assertEquals("0:Embratel", label("1134567890", Phone.TYPE_HOME, null, "LAND", "Embratel"));
		// With the mobile option on, the word Móvel follows the operator name.
		assertEquals("0:Vivo Móvel", label("11987654321", Phone.TYPE_MOBILE, null, "MOBILE", "Vivo"));
	}

	@Test
	public void rewritesDialledNumbersForTheSimsCarrier() {
		assertEquals("0 21 (11) 3456-7890", dial("(11) 3456-7890"));
		// Mobiles go through the SIM's mobile carrier, foreign numbers through its international one.
		assertEquals("0 41 (21) 98765-4321", dial("(21) 98765-4321"));
		// An international number becomes 00, then carrier 23, then the digits after the plus
		// sign.
		assertEquals("002314155551234", dial("+1 415 555 1234"));
		// A number without area code is in the area of the current cell.
		assertEquals("0 21 (11) 3456-7890", dial("3456-7890"));
		// Service codes such as *21# come back unchanged.
		assertEquals("*21#", dial("*21#"));
	}

	@Test
	public void collectCalls() {
		sim.putDetail("alwaysCollect", true);
		// Compared with the plain mobile rewrite "0 41 (21) 98765-4321", the leading "0 " gives
		// way to 90 right before carrier 41.
		assertEquals("9041 (21) 98765-4321", dial("(21) 98765-4321"));
		// In the home area only the collect prefix goes before the number (the dialler keeps the digits).
		assertEquals("909034567890", NumberFormatter.digitsOnly(dial("(11) 3456-7890"), true));
	}

	@Test
	public void omitsTheHomeAreaCodeInTheHomeArea() {
		TestHost.setting("omitHomeAreaCode", true);
		// A home-area landline drops both the area code and the carrier code, while other areas
		// still get carrier 41.
		assertEquals("3456-7890", dial("(11) 3456-7890"));
		assertEquals("0 41 (21) 98765-4321", dial("(21) 98765-4321"));
	}

	/** What SearchKeyListener does on each key: strip the input, then format it again. */
	@Test
	public void formatsAsTheUserTypes() {
		assertEquals("(11) 98", NumberFormatter.formatNationalNumber(context, NumberFormatter.digitsOnly("1198", false)));
		// Partial input is formatted as far as it goes. "(11) 9876-5" stays in the eight-digit
		// grouping until the ninth local digit arrives.
		assertEquals("(11) 9876-5", NumberFormatter.formatNationalNumber(context, NumberFormatter.digitsOnly("(11) 9876-5", false)));
		assertEquals("(11) 98765-4321", NumberFormatter.formatNationalNumber(context, NumberFormatter.digitsOnly("(11) 9876-54321", false)));
		// A digit past the end is dropped.
		assertEquals("(11) 98765-4321", NumberFormatter.formatNationalNumber(context, "119876543210"));
		// A landline keeps ten digits, so the eleventh is dropped and the four-four grouping
		// stays.
		assertEquals("(11) 3456-7890", NumberFormatter.formatNationalNumber(context, "11345678901"));
		// Null input gives an empty string, not null.
		assertEquals("", NumberFormatter.formatNationalNumber(context, null));
	}

	/** The format screen's preview puts the SIM's area code on the sample, unless the SIM has none. */
	@Test
	public void previewKeepsTheSamplesAreaWhenTheSimHasNone() {
		assertEquals("(11) 98765-4321", NumberFormatter.formatNumberWithOptions(context, new PhoneNumber("21987654321"), null, null, true, false));
		sim.putDetail("areaCode", "");
		// With the area code empty, the sample keeps its own area 21.
		assertEquals("(21) 98765-4321", NumberFormatter.formatNumberWithOptions(context, new PhoneNumber("21987654321"), null, null, true, false));
	}
}
