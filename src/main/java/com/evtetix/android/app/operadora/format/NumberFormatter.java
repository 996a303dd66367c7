/*
 * Turns raw phone numbers into normalized digit strings, formatted display text and contact
 * labels, driven by format preferences that loadSettingsJson parses from a JSON string on each
 * call. normalizeNumber fills a missing area code from the active SIMs and may add a ninth digit.
 * buildLabel uses that result to parse the number, then merges operator name, line type text and
 * phone type into one label. formatNumber, formatNumberText, formatNationalNumber and
 * formatForCarrier delegate formatting to formatNumberWithOptions, which fills a text template
 * token by token; the last two first override keys on their own parsed settings. The static
 * listCache holds carrier lists by operator type until clearCache is called.
 */
package com.evtetix.android.app.operadora.format;

import android.content.Context;
import android.provider.ContactsContract;

import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.data.AreaCode;
import com.evtetix.android.app.operadora.data.ContactData;
import com.evtetix.android.app.operadora.data.OperatorRecord;
import com.evtetix.android.app.operadora.data.PhoneNumber;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.sync.Locator;
import com.evtetix.android.app.operadora.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats phone numbers according to user preferences.
 *
 * Normalizes numbers, builds display labels (with carrier names
 * and type info), and applies configurable formatting like
 * area code inclusion, carrier codes, and digit separators.
 */
public class NumberFormatter {

    /**
     * Standard Android contact phone types in priority order.
     * Used to match existing labels to known types.
     */
    private static final Integer[] typeOrder = new Integer[]{
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE,
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT,
            ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK,
            ContactsContract.CommonDataKinds.Phone.TYPE_CAR,
            ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN,
            ContactsContract.CommonDataKinds.Phone.TYPE_ISDN,
            ContactsContract.CommonDataKinds.Phone.TYPE_MAIN,
            ContactsContract.CommonDataKinds.Phone.TYPE_MMS,
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX,
            ContactsContract.CommonDataKinds.Phone.TYPE_PAGER,
            ContactsContract.CommonDataKinds.Phone.TYPE_RADIO,
            ContactsContract.CommonDataKinds.Phone.TYPE_TELEX,
            ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD
    };

    /** Cached carrier lists by operator type. */
    private static Map listCache;

    /** Returns false if the label format is set to type-only, true otherwise. */
    public static boolean isOperatorNameInLabel(Context context) {
        // Starts as true; a missing label_format_type key throws JSONException, which is logged,
        // so the method keeps returning true.
        boolean result = true;
        JSONObject json = loadSettingsJson(context);
        try {
            if (json.getString("label_format_type").equals("operator_type_only")) {
                result = false;
            }
        } catch (JSONException e) {
            Logger.error(context, e);
        }
        return result;
    }

    /** Clears the cached carrier list. */
    public static void clearCache() {
        // The next getCarrierList call builds a new map and queries CarrierRepository again for
        // each type it is asked for.
        listCache = null;
    }

    /**
     * Builds a display label for a phone number by combining
     * the operator name, phone type, and optional separators.
     */
    public static PhoneLabel buildLabel(Context context, String number, int originalType, String originalLabel, OperatorRecord operator) {
        // Works in three stages. A custom label is cleaned of its type word and carrier name and
        // matched back to a standard type, while an empty one gets a type from the parsed number.
        // The label_case_format and label_format_type settings then shape the result. Returns null
        // when either key is missing or the layout name is not recognized.
        JSONObject json = loadSettingsJson(context);
        int alteredOriginalType;
        String alteredOriginalLabel;
        String operatorName = "";
        String operatorType = null;
        if (operator != null) {
            operatorName = operator.getName();
            operatorType = operator.getType();
        }
        Logger.debug(context, "originalType: " + originalType + " - originalLabel: " + originalLabel + " customType:" + 0);
        // normalizeNumber returns null for parsed, foreign or special numbers and when no area
        // code is known, so in those cases PhoneNumber is built from null.
        PhoneNumber parsed = new PhoneNumber(normalizeNumber(context, number));
        // Only type 0 (ContactsContract's custom type) with non-blank text is reworked; any other
        // pair is kept as given.
        if (originalType == 0 && originalLabel != null && !originalLabel.trim().equals("")) {
            String typeText = "";
            if (operatorType == null) {
                typeText = "";
            } else if (operatorType.equals("LAND")) {
                typeText = "Fixo";
            } else if (operatorType.equals("MOBILE")) {
                typeText = "Móvel";
            } else if (operatorType.equals("RADIO")) {
                typeText = "Rádio";
            }
            // Searches use this lower-cased copy while cuts are made in originalLabel, so the text
            // that remains keeps its case.
            String labelCheck = originalLabel.toLowerCase(Locale.getDefault());

            String labelWithoutType;
            // Removes the first case-insensitive occurrence of the type word for the operator's
            // type (LAND "Fixo", MOBILE "Móvel", RADIO "Rádio"), keeping the text around it.
            // "Claro Móvel Casa" with MOBILE gives "Claro  Casa".
            if (!typeText.equals("") && !labelCheck.trim().equals("") && labelCheck.contains(typeText.toLowerCase(Locale.getDefault()))) {
                String labelBeforeType = originalLabel.substring(0, labelCheck.indexOf(typeText.toLowerCase(Locale.getDefault())));

                int typeIndex = labelCheck.indexOf(typeText.toLowerCase(Locale.getDefault()));

                // typeIndex plus the word length points just past the type word: in "Alfa Móvel
                // Casa" the index is 5 and "Móvel" has 5 letters, so the tail is " Casa".
                labelWithoutType = originalLabel.substring(typeText.length() + typeIndex);

                labelWithoutType = labelBeforeType + labelWithoutType;
            } else {
                labelWithoutType = originalLabel;
            }

            // Parentheses become spaces so a bracketed carrier name stands as a word for
            // indexOfLabel. "Casa (Alfa)" becomes "Casa  Alfa ", where " alfa " is found; the name
            // is cut at index 6, and trim leaves "Casa".
            originalLabel = stripCarrierName(context,
                    labelWithoutType.replaceAll("\\(", " ").replaceAll("\\)", " "),
                    operator).trim();
            // Removes one dash left at either end by a separator: "Casa - Alfa" loses "Alfa",
            // trims to "Casa -", and becomes "Casa " here.
            if (originalLabel.endsWith("-")) {
                originalLabel = originalLabel.substring(0, originalLabel.length() - 1);
            }
            if (originalLabel.startsWith("-")) {
                originalLabel = originalLabel.substring(1);
            }
            // Each pass turns pairs of spaces into one, so a run of n spaces becomes about n/2;
            // three passes reduce runs of up to eight spaces to one.
            originalLabel = originalLabel.replaceAll("  ", " ").replaceAll("  ", " ").replaceAll("  ", " ").trim();
            alteredOriginalLabel = originalLabel;
            alteredOriginalType = 0;
            // The first type in typeOrder that matchesPhoneType accepts wins; if none does, the
            // type stays 0 and the cleaned text is used as the custom label.
            for (Integer type : typeOrder) {
                if (matchesPhoneType(context, type, originalLabel)) {
                    alteredOriginalType = type;
                    break;
                }
            }
            Logger.debug(context, "alteredOriginalType: " + alteredOriginalType + " - alteredOriginalLabel: " + alteredOriginalLabel);
        } else {
            alteredOriginalType = originalType;
            alteredOriginalLabel = originalLabel;
        }
        // With type 0 and no usable text, the parsed number picks the type: mobile, otherwise home
        // when it has no extension, otherwise work.
        if (alteredOriginalType == 0 && (alteredOriginalLabel == null || alteredOriginalLabel.trim().equals(""))) {
            if (parsed.isMobile()) {
                alteredOriginalType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            } else if (parsed.getExtension() == null || parsed.getExtension().trim().equals("")) {
                alteredOriginalType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
            } else {
                alteredOriginalType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
            }
            Logger.debug(context, "alteredOriginalType1: " + alteredOriginalType);
        }
        CarrierRepository carrierRepository = CarrierRepository.getInstance(context);
        int radioPrefix = 0;
        String lineTypeText = "";
        // The length check guards substring(0, 4). An eight-digit number counts as radio when its
        // area code plus first four digits fall in the repository's range, the same test used by
        // normalizeNumber and formatNumberWithOptions.
        if (parsed.getNumber().length() == 8 && carrierRepository.isPrefixInRange(parsed.getAreaCode() + parsed.getNumber().substring(0, 4))) {
            radioPrefix = 1;
        }
        // Line type text starts with a space so it can follow operatorName directly. Radio text
        // takes precedence and is added unless label_insert_radio_text is present and false.
        // Mobile text is added only when label_insert_mobile_text is present and true. Neither is
        // added when the operator name already contains the word. A radio number reaches this
        // branch only if it is also mobile, special, parsed or foreign.
        if (parsed.isMobile() || parsed.isSpecial() || parsed.isParsed() || parsed.isForeign()) {
            if (radioPrefix != 0) {
                try {
                    if (!operatorName.contains("Rádio") && (!json.has("label_insert_radio_text") || Boolean.valueOf(json.getString("label_insert_radio_text")).booleanValue())) {
                        lineTypeText = " Rádio";
                    }
                } catch (JSONException e) {
                    Logger.error(context, e.toString(), e);
                }
            } else if (parsed.isMobile()) {
                try {
                    if (!operatorName.contains("Móvel") && json.has("label_insert_mobile_text") && Boolean.valueOf(json.getString("label_insert_mobile_text")).booleanValue()) {
                        lineTypeText = " Móvel";
                    }
                } catch (JSONException e2) {
                    Logger.error(context, e2.toString(), e2);
                }
            }
        } else {
            // All other numbers get " Fixo" unless the operator name contains it or
            // label_insert_landline_text is present and false; a missing key means the text is
            // added.
            try {
                if (operatorName.contains("Fixo") || (json.has("label_insert_landline_text") && !Boolean.valueOf(json.getString("label_insert_landline_text")).booleanValue())) {
                    lineTypeText = "";
                } else {
                    lineTypeText = " Fixo";
                }
            } catch (JSONException e2) {
                Logger.error(context, e2.toString(), e2);
            }
        }
        // The platform's label resource for the type, resolved through context, becomes the type
        // text; for type 0 the custom label replaces it when one exists.
        String numberTypeString = context.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(alteredOriginalType));
        Logger.debug(context, "numberTypeString1: " + numberTypeString);
        if (alteredOriginalType == 0 && alteredOriginalLabel != null) {
            Logger.debug(context, "numberTypeString2: " + alteredOriginalLabel);
            numberTypeString = alteredOriginalLabel;
        }
        try {
            String finalLabel;
            // A missing label_case_format or label_format_type key jumps to the catch, after which
            // the method returns null.
            String labelCase = json.getString("label_case_format");
            if (labelCase.equals("label_uppercase")) {
                // Upper and lower case apply to type text, operator name and line type text alike;
                // an unknown case value leaves all three as they are.
                finalLabel = numberTypeString.toUpperCase(Locale.getDefault());
                operatorName = operatorName.toUpperCase(Locale.getDefault());
                lineTypeText = lineTypeText.toUpperCase(Locale.getDefault());
            } else if (labelCase.equals("label_lowercase")) {
                finalLabel = numberTypeString.toLowerCase(Locale.getDefault());
                operatorName = operatorName.toLowerCase(Locale.getDefault());
                lineTypeText = lineTypeText.toLowerCase(Locale.getDefault());
            } else if (labelCase.equals("label_mixed_case")) {
                // Mixed case changes only the type text, with "Do"/"De" lowered back. The operator
                // name and line type text keep their case.
                finalLabel = StringUtils.capitalizeWords(numberTypeString).replaceAll(" Do ", " do ").replaceAll(" De ", " de ");
            } else {
                finalLabel = numberTypeString;
            }
            Logger.debug(context, "numberTypeString3: " + finalLabel);
            String uiLabel;
            String labelFormat = json.getString("label_format_type");
            // Only operator_type_only returns the resolved type; the other layouts return type 0
            // with the combined text as a custom label. With operatorName "Alfa", lineTypeText "
            // Fixo" and finalLabel "Casa", operator_name_dash_type gives "Alfa Fixo - Casa" and
            // operator_type_par_name gives "Casa (Alfa Fixo)".
            if (labelFormat.equals("operator_name_only")) {
                uiLabel = operatorName + lineTypeText;
                return new PhoneLabel(0, uiLabel);
            }
            if (labelFormat.equals("operator_type_only")) {
                // This layout skips the case setting and the platform type text; the label is the
                // one resolved above, which is null when the caller passed none.
                uiLabel = alteredOriginalLabel;
                return new PhoneLabel(alteredOriginalType, uiLabel);
            }
            if (labelFormat.equals("operator_name_dash_type")) {
                uiLabel = (operatorName + lineTypeText) + " - " + finalLabel;
                return new PhoneLabel(0, uiLabel);
            }
            if (labelFormat.equals("operator_name_par_type")) {
                uiLabel = (operatorName + lineTypeText) + " (" + finalLabel + ")";
                return new PhoneLabel(0, uiLabel);
            }
            if (labelFormat.equals("operator_type_par_name")) {
                uiLabel = finalLabel + " (" + (operatorName + lineTypeText) + ")";
                return new PhoneLabel(0, uiLabel);
            }
            if (labelFormat.equals("operator_type_dash_name")) {
                uiLabel = finalLabel + " - " + (operatorName + lineTypeText);
                return new PhoneLabel(0, uiLabel);
            }
        } catch (JSONException e3) {
            Logger.error(context, e3.toString(), e3);
        }
        return null;
    }

    /** Formats a number using the user's default settings. */
    public static String formatNumber(Context context, PhoneNumber phoneNumber) {
        // Null settings make formatNumberWithOptions load the saved preferences, and a null area
        // code lets it take the home area from the first active SIM.
        return formatNumberWithOptions(context, phoneNumber, null, null, false, false);
    }

    /** Returns displayable text for the number, or null if parsed. */
    public static String formatNumberText(Context context, String originalNumber) {
        PhoneNumber phoneNumber = new PhoneNumber(originalNumber);
        // A missing area code is taken from the num_format_default_area_code setting first and
        // from the first active SIM second; any failure reading the setting is ignored.
        if (phoneNumber.getAreaCode() == null) {
            JSONObject json = loadSettingsJson(context);
            if (json.has("num_format_default_area_code")) {
                try {
                    phoneNumber.setAreaCode(json.getString("num_format_default_area_code"));
                } catch (Exception ignored) {
                }
            }
        }
        if (phoneNumber.getAreaCode() == null) {
            List<SimInfo> activeSims = SimManager.getInstance(context).getActiveSims();
            if (activeSims.size() > 0) {
                phoneNumber.setAreaCode(activeSims.get(0).getAreaCode());
            }
        }
        if (phoneNumber.isParsed()) {
            return null;
        }
        return formatNumber(context, phoneNumber);
    }

    /** Normalizes a number by prepending the area code if missing. */
    public static String normalizeNumber(Context context, String rawNumber) {
        // Returns area code plus subscriber digits with no separators, or null for parsed, foreign
        // or special numbers and when no area code can be found.
        PhoneNumber phoneNumber = new PhoneNumber(rawNumber);
        if (phoneNumber.isParsed() || phoneNumber.isForeign() || phoneNumber.isSpecial()) {
            return null;
        }
        if (phoneNumber.getAreaCode() == null) {
            // Takes the first active SIM that has an area code, while formatNumberText looks only
            // at the first SIM.
            for (SimInfo simInfo : SimManager.getInstance(context).getActiveSims()) {
                if (simInfo.getAreaCode() != null) {
                    phoneNumber.setAreaCode(simInfo.getAreaCode());
                    break;
                }
            }
            if (phoneNumber.getAreaCode() == null) {
                Logger.debug(context, "Can´t normalize number with null area code: " + phoneNumber);
                return null;
            }
        }
        CarrierRepository carrierRepository = CarrierRepository.getInstance(context);
        AreaCode areaCode = carrierRepository.getAreaCode(phoneNumber.getAreaCode());
        // The ninth digit is added only when all of these hold: the area's ninth-digit start date,
        // read as milliseconds, is already in the past; the number is a mobile with exactly 8
        // digits; and area code plus first four digits is not in the radio range.
        if (areaCode != null && areaCode.getNinthDigitStartDate() != null && areaCode.getNinthDigitStartDate() < System.currentTimeMillis() && phoneNumber.isMobile() && phoneNumber.getNumber().length() < 9 && phoneNumber.getNumber().length() == 8 && !carrierRepository.isPrefixInRange(phoneNumber.getAreaCode() + phoneNumber.getNumber().substring(0, 4))) {
            phoneNumber.setNumber("9" + phoneNumber.getNumber());
        }
        // For example, area code "11" whose start date has passed and the mobile "98765432"
        // outside the radio range give "11" + "998765432" = "11998765432".
        return phoneNumber.getAreaCode() + phoneNumber.getNumber();
    }

    /** Same as {@link #formatNationalNumber(Context, String)}: the search page's as-you-type format. */
    public static String format(Context context, String number) {
        return formatNationalNumber(context, number);
    }

    /** Formats a number using national-style formatting. */
    public static String formatNationalNumber(Context context, String number) {
        // Null input gives an empty string rather than null, unlike normalizeNumber.
        if (number == null) {
            return "";
        }
        PhoneNumber phoneNumber = new PhoneNumber(number, true);
        // Drops one trailing digit from a number that is too long: over 9 digits, or over 8 when
        // not mobile. A non-mobile "123456789" becomes "12345678".
        if (phoneNumber.getNumber().length() > 9 || (!phoneNumber.isMobile() && phoneNumber.getNumber().length() > 8)) {
            phoneNumber.setNumber(phoneNumber.getNumber().substring(0, phoneNumber.getNumber().length() - 1));
        }
        // The parsed settings are changed only in this object: for this call the carrier code is
        // dropped and national format without an added ninth digit is forced.
        JSONObject json = loadSettingsJson(context);
        if (json.has("num_format_include_carrier_code")) {
            json.remove("num_format_include_carrier_code");
        }
        try {
            json.put("num_format_type", "format_type_national");
            json.put("num_format_include_ninth_digit", false);
        } catch (JSONException e) {
            Logger.error(context, e.toString(), e);
        }
        // Passes no explicit home area, with useSimAreaCode false and collect false.
        return formatNumberWithOptions(context, phoneNumber, json, null, false, false);
    }

    /** Gets cached carrier list for the given operator type. */
    private static List getCarrierList(Context context, String operatorType) {
        // Keyed by operator type, including a null type. Entries live until clearCache().
        if (listCache == null) {
            listCache = new HashMap();
        }
        if (!listCache.containsKey(operatorType)) {
            // The repository is queried once per type; later callers share the same list object,
            // which is why stripCarrierName copies it before adding to it.
            listCache.put(operatorType, CarrierRepository.getInstance(context).getOperators(operatorType));
        }
        return (List) listCache.get(operatorType);
    }

    /** Parses the settings JSON from persisted preferences. */
    public static JSONObject loadSettingsJson(Context context) {
        JSONObject result = null;
        // Parses the stored string on every call, so each caller gets its own object and may put
        // keys freely; a parse failure is logged and null is returned.
        String settingsJsonString = AppSettings.getInstance(context).getFormatPreferences();
        try {
            result = new JSONObject(settingsJsonString);
            return result;
        } catch (JSONException e) {
            Logger.error(context, e.toString(), e);
            return result;
        }
    }

    /**
     * Formats a phone number optimized for a specific SIM card,
     * including carrier codes and area code handling.
     */
    public static String formatForCarrier(Context context, PhoneNumber number, SimInfo sim) {
        // Special numbers and a null SIM return the original text unformatted.
        if (number.isSpecial() || sim == null) {
            return number.getOriginal();
        }
        // Carrier code: the SIM's general carrier, replaced by its mobile carrier for mobile
        // numbers and by its international carrier for foreign numbers, when those are set.
        String carrier = sim.getCarrier();
        if (number.isMobile() && sim.getCarrierCell() != null) {
            carrier = sim.getCarrierCell();
        }
        if (number.isForeign() && sim.getCarrierIntl() != null) {
            carrier = sim.getCarrierIntl();
        }
        Logger.debug(context, "Using carrier: " + carrier);
        // Remembers whether the number carried its own area code before one is filled in below;
        // the format choice further down uses this.
        String originalAreaCode = number.getAreaCode();
        AreaCode currentAreaCode = Locator.findAreaCodeForOperators(context);
        // A number without area code takes the SIM's area when some contact stores the same
        // digits, also without area code. Otherwise it takes the area Locator finds, if any.
        if (number.getAreaCode() == null) {
            boolean exactMatch = false;
            for (ContactData contactData : ContactManager.getInstance(context).findContactsByNumber(number)) {
                PhoneNumber contactNumber = new PhoneNumber(contactData.getNumber());
                if (contactNumber.getAreaCode() == null && contactNumber.getNumber().equals(number.getNumber())) {
                    Logger.debug(context, "Number matches contact: " + contactData);
                    exactMatch = true;
                    break;
                }
            }
            if (exactMatch) {
                number.setAreaCode(sim.getAreaCode());
                Logger.debug(context, "SIM Area code: " + sim.getAreaCode());
            } else {
                Logger.debug(context, "Not exact match. Current area code: " + currentAreaCode);
                if (currentAreaCode != null) {
                    number.setAreaCode(currentAreaCode.getCode());
                }
            }
        }
        Logger.debug(context, "Current area code: " + currentAreaCode);
        Logger.debug(context, "Using number area code: " + number.getAreaCode());
        JSONObject json = loadSettingsJson(context);
        try {
            AppSettings settings = AppSettings.getInstance(context);
            // The area code is kept (national format) in three cases: neither omit setting is on;
            // the current area is unknown or differs from the SIM's and local omission is off; or
            // the number had its own area code not known to equal the current one. Even then, home
            // omission with the current area equal to the SIM's drops the area code, as does the
            // else branch.
            if ((!settings.isOmitHomeAreaCode() && !settings.isOmitLocalAreaCode())
                    || ((currentAreaCode == null || !currentAreaCode.getCode().equals(sim.getAreaCode())) && !settings.isOmitLocalAreaCode())
                    || (originalAreaCode != null && (currentAreaCode == null || number.getAreaCode() == null || !number.getAreaCode().equals(currentAreaCode.getCode())))) {
                if (settings.isOmitHomeAreaCode() && currentAreaCode != null && sim.getAreaCode() != null && sim.getAreaCode().equals(currentAreaCode.getCode())) {
                    json.put("num_format_type", "format_type_national_no_area_code");
                    Logger.debug(context, "format_type_national_no_area_code 2");
                } else {
                    json.put("num_format_type", "format_type_national");
                    Logger.debug(context, "format_type_national");
                }
            } else {
                json.put("num_format_type", "format_type_national_no_area_code");
                Logger.debug(context, "format_type_national_no_area_code");
            }
            // The carrier code is written unless isIdenNetwork is true, the carrier is null, or
            // the carrier starts with "-".
            if (!SimManager.getInstance(context).isIdenNetwork() && carrier != null && !carrier.startsWith("-")) {
                json.put("num_format_include_carrier_code", carrier);
            }
            // With num_format_preserve_collect set, formatNumberWithOptions turns collect on for
            // numbers that already have a carrier prefix.
            json.put("num_format_preserve_collect", true);
        } catch (JSONException jsonException) {
            Logger.error(context, jsonException.toString(), jsonException);
        }
        // Foreign numbers pass an empty AreaCode instead of the located one. The SIM's
        // always-collect value sets collect and is unboxed, so it must not be null.
        return formatNumberWithOptions(context, number, json,
                number.isForeign() ? new AreaCode("", "", (long) 0) : currentAreaCode, false,
                sim.getAlwaysCollect().booleanValue());
    }

    /** Keeps only digits (and, if allowed, dial characters) from the input string. */
    public static String digitsOnly(String input, boolean allowSpecialDigits) {
        // Null in, null out. With allowSpecialDigits, the characters * # + ; , are kept too: "+55
        // (11) 1234-5678" gives "+551112345678", and "551112345678" without it.
        if (input == null) {
            return null;
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            char charAt = input.charAt(i);
            if (allowSpecialDigits) {
                if (Character.isDigit(charAt) || charAt == '*' || charAt == '#' || charAt == '+' || charAt == ';' || charAt == ',') {
                    stringBuffer.append(charAt);
                }
            } else if (Character.isDigit(charAt)) {
                stringBuffer.append(charAt);
            }
        }
        return stringBuffer.toString();
    }

    /** Finds the position of a label substring ignoring case. */
    private static int indexOfLabel(String haystack, String needle) {
        // Matches needle only as a whole word, case-insensitively: the entire text, its first or
        // last word, or a word between single spaces. Returns the start index or -1, so "casa
        // alfa" with "alfa" gives 5 and "alfabeto" gives -1.
        haystack = haystack.toLowerCase(Locale.getDefault());
        needle = needle.toLowerCase(Locale.getDefault());
        int position = -1;
        if (haystack.equals(needle) || haystack.startsWith(needle + " ")) {
            position = 0;
        } else if (haystack.endsWith(" " + needle)) {
            position = haystack.length() - needle.length();
        } else {
            int i = haystack.indexOf(" " + needle + " ");
            if (i != -1) {
                position = i + 1;
            }
        }
        return position;
    }

    /**
     * Removes the first carrier name found in the label.
     */
    private static String stripCarrierName(Context context, String label, OperatorRecord operator) {
        // Candidates come from the carrier list cached for the given operator's type; a null
        // operator uses the list for a null type.
        String type = operator != null ? operator.getType() : null;
        // Copy so the cached list is not modified
        List<OperatorRecord> operators = new ArrayList<>(getCarrierList(context, type));
        // The given operator is tried first, then the other carriers of the same type. Null
        // entries are skipped.
        operators.add(0, operator);
        for (OperatorRecord candidate : operators) {
            if (candidate == null) {
                continue;
            }
            String name = candidate.getName();
            // One carrier name is swapped for a longer form before splitting, so its slash pieces
            // are searched as well.
            if (name.toLowerCase(Locale.getDefault()).equals("nextel")) {
                name = "Nextel - SPO/Nextel";
            }
            // Each name is tried whole and then piece by piece at slashes: "Alfa/Beta" tries
            // "Alfa/Beta", "Alfa" and "Beta". Only the first hit in list order is cut, and only
            // that occurrence.
            String[] split = name.split("\\/");
            List<String> names = new ArrayList<>();
            names.add(name);
            if (split.length > 0) {
                for (String part : split) {
                    names.add(part);
                }
            }
            for (String candidateName : names) {
                int position = indexOfLabel(label, candidateName);
                if (position != -1) {
                    // Cuts exactly the name's length at the match and leaves the surrounding
                    // spaces, which buildLabel trims and collapses later.
                    return label.substring(0, position) + label.substring(candidateName.length() + position);
                }
            }
        }
        return label;
    }

    /**
     * Checks if a label matches a standard phone type's default text
     * or resource string.
     */
    private static boolean matchesPhoneType(Context context, int phoneType, String label) {
        // A label matches when, lower-cased and trimmed, it equals one of the candidate texts or
        // contains one at least twice; a single occurrence inside longer text is not enough.
        String phoneTypeText = label.toLowerCase(Locale.getDefault()).trim();
        String typeString = context.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneType)).toLowerCase(Locale.getDefault());
        List<String> labels = new ArrayList<>();
        labels.add(typeString);
        // Home, work, their fax types, work mobile and work pager also accept fixed Portuguese and
        // English synonyms; other types compare only with the platform text.
        switch (phoneType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                labels = Arrays.asList(new String[]{typeString, "casa", "residencial", "home"});
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                labels = Arrays.asList(new String[]{typeString, "trabalho", "comercial", "commercial", "work"});
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                labels = Arrays.asList(new String[]{typeString, "fax do trabalho", "fax comercial", "work fax", "commercial fax"});
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                labels = Arrays.asList(new String[]{typeString, "fax de casa", "fax residencial", "home fax"});
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                labels = Arrays.asList(new String[]{typeString, "celular do trabalho", "celular comercial", "commercial cell", "work cell", "work mobile", "mobile work"});
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                labels = Arrays.asList(new String[]{typeString, "pager do trabalho", "pager comercial", "commercial pager", "work pager"});
                break;
            default:
                break;
        }
        for (String candidate : labels) {
            if (phoneTypeText.equals(candidate)) {
                return true;
            }
            if (phoneTypeText.contains(candidate) && phoneTypeText.indexOf(candidate) != phoneTypeText.lastIndexOf(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Core formatting logic that constructs the final number
     * string based on settings, SIM info, and format options.
     */
    public static String formatNumberWithOptions(Context context, PhoneNumber phoneNumber, JSONObject formatSettings, AreaCode areaCode, boolean useSimAreaCode, boolean collect) {
        // Special numbers return their original text before any settings or SIM data are read.
        if (phoneNumber.isSpecial()) {
            return phoneNumber.getOriginal();
        }
        List<SimInfo> activeSims = SimManager.getInstance(context).getActiveSims();
        // Only the first active SIM is used, both for useSimAreaCode and for the default home area
        // below.
        SimInfo simInfo = activeSims.size() > 0 ? activeSims.get(0) : null;
        if (useSimAreaCode && simInfo != null && simInfo.getAreaCode() != null && !simInfo.getAreaCode().equals("")) {
            phoneNumber.setAreaCode(simInfo.getAreaCode());
        }
        // Null loads the saved preferences; formatNationalNumber and formatForCarrier pass their
        // own altered objects instead.
        if (formatSettings == null) {
            formatSettings = loadSettingsJson(context);
        }
        CarrierRepository carrierRepository = CarrierRepository.getInstance(context);
        boolean radioPrefix = false;
        boolean ninthDigitActive = false;
        AreaCode numberAreaCode = null;
        String phoneAreaCode = phoneNumber.getAreaCode();
        // For domestic numbers with an area code, the area's record decides the rest. Radio needs
        // exactly 8 digits in the prefix range, and the ninth digit is active once the start date,
        // compared as milliseconds, has passed.
        if (phoneAreaCode != null && !phoneNumber.isForeign()) {
            numberAreaCode = carrierRepository.getAreaCode(phoneAreaCode);
            if (numberAreaCode != null && phoneNumber.getNumber().length() > 4) {
                radioPrefix = phoneNumber.getNumber().length() == 8 && carrierRepository.isPrefixInRange(numberAreaCode.getCode() + phoneNumber.getNumber().substring(0, 4));
            }
            ninthDigitActive = numberAreaCode != null && numberAreaCode.getNinthDigitStartDate() != null && numberAreaCode.getNinthDigitStartDate() < System.currentTimeMillis();
            // An area with no ninth-digit start date drops the first digit of a 9-digit number:
            // "912345678" becomes "12345678".
            if (numberAreaCode != null && numberAreaCode.getNinthDigitStartDate() == null && phoneNumber.getNumber().length() == 9) {
                phoneNumber.setNumber(phoneNumber.getNumber().substring(1));
            }
        }
        if (!phoneNumber.isForeign()) {
            boolean includeNinthDigit = true;
            // num_format_include_ninth_digit defaults to true, also when its value cannot be read
            // as a boolean.
            if (formatSettings.has("num_format_include_ninth_digit")) {
                try {
                    includeNinthDigit = formatSettings.getBoolean("num_format_include_ninth_digit");
                } catch (JSONException e) {
                    Logger.error(context, e.toString(), e);
                    includeNinthDigit = true;
                }
            }
            // Prefixes 9 to an eight-digit mobile in an active area unless it is radio;
            // formatNationalNumber disables this through the setting.
            if (includeNinthDigit && ninthDigitActive && phoneNumber.getNumber().length() == 8 && phoneNumber.isMobile() && !radioPrefix) {
                phoneNumber.setNumber("9" + phoneNumber.getNumber());
            }
        }
        AreaCode homeAreaCode;
        // Home area: the areaCode argument when given. Otherwise it is the first SIM's area
        // record, unless useSimAreaCode is set, the number is foreign or there is no SIM, which
        // leaves it null.
        if (areaCode == null) {
            if (!useSimAreaCode && !phoneNumber.isForeign() && simInfo != null) {
                homeAreaCode = carrierRepository.getAreaCode(simInfo.getAreaCode());
            } else {
                homeAreaCode = null;
            }
        } else {
            homeAreaCode = areaCode;
        }

        boolean sameArea = false;
        // sameArea holds for domestic numbers whose area is unknown or equal to home; it drives
        // dropping the area code, the parentheses and the carrier swap in collect mode.
        if (!phoneNumber.isForeign() && (numberAreaCode == null || numberAreaCode.equals(homeAreaCode))) {
            sameArea = true;
        }
        String carrierCode = null;
        // Missing keys take the values of the default format settings.
        String formatType = "format_type_national";
        String ninthDigitFormat = "9digit_format_5x4";
        String separator = "num_separator_dash";
        Boolean noSpaces = false;
        Boolean noParenthesis = false;
        Boolean zeroBeforeAreaCode = false;
        // If reading a key throws, keys read before it keep their values and the rest keep the
        // defaults above.
        try {
            if (phoneNumber.hasCarrierPrefix() && formatSettings.has("num_format_preserve_collect") && formatSettings.getBoolean("num_format_preserve_collect")) {
                collect = true;
            }

            if (formatSettings.has("num_format_include_carrier_code")) {
                carrierCode = formatSettings.getString("num_format_include_carrier_code");
            }
            if (formatSettings.has("num_format_type")) {
                formatType = formatSettings.getString("num_format_type");
            }
            if (formatSettings.has("num_format_ninth_digit_format")) {
                ninthDigitFormat = formatSettings.getString("num_format_ninth_digit_format");
            }
            if (formatSettings.has("num_format_number_separator")) {
                separator = formatSettings.getString("num_format_number_separator");
            }
            if (formatSettings.has("num_format_no_spaces")) {
                noSpaces = Boolean.valueOf(formatSettings.getBoolean("num_format_no_spaces"));
            }
            if (formatSettings.has("num_format_no_parenthesis")) {
                noParenthesis = Boolean.valueOf(formatSettings.getBoolean("num_format_no_parenthesis"));
            }
            if (formatSettings.has("num_format_zero_before_area_code")) {
                zeroBeforeAreaCode = Boolean.valueOf(formatSettings.getBoolean("num_format_zero_before_area_code"));
            }
        } catch (JSONException e2) {
            Logger.error(context, e2.toString(), e2);
        }
        String foreignNumber;
        // Foreign numbers are rebuilt only with a carrier code: "00", carrier, country code and
        // number, with the special prefix before and the extension after. Without a carrier code
        // the original text is returned. Carrier "21", country "1" and number "2125550100" give
        // "002112125550100".
        if (phoneNumber.isForeign()) {
            if (carrierCode == null) {
                return phoneNumber.getOriginal();
            }
            foreignNumber = "00" + carrierCode + phoneNumber.getCountryCode() + phoneNumber.getNumber();
            if (phoneNumber.getSpecialPrefix() != null) {
                foreignNumber = phoneNumber.getSpecialPrefix() + foreignNumber;
            }
            if (phoneNumber.getExtension() != null) {
                foreignNumber = foreignNumber + phoneNumber.getExtension();
            }
            return foreignNumber;
        }
        // International format never uses the configured carrier code.
        if (formatType.equals("format_type_international")) {
            carrierCode = null;
        }
        // Template tokens: cc carrier code, CC country code, aa area code, n subscriber digits and
        // + the leading prefix; each step below removes or fills tokens.
        String stringFormat = "+cc CC (aa) nnnnn-nnnn";
        // This combination appends a second digit group after a slash; later replacements fill
        // both groups with the same digits.
        if (useSimAreaCode && formatType.equals("format_type_national_no_area_code")) {
            stringFormat = "+cc CC (aa) nnnnn-nnnn / nnnnn-nnnn";
        }
        // Nine-digit numbers default to 5x4 grouping; the setting can switch to 3x3x3, 1x4x4 or
        // 3x2x4.
        if (phoneNumber.getNumber().length() == 9) {
            if (ninthDigitFormat.equals("9digit_format_3x3x3")) {
                stringFormat = stringFormat.replaceAll("nnnnn-nnnn", "nnn-nnn-nnn");
            } else if (ninthDigitFormat.equals("9digit_format_1x4x4")) {
                stringFormat = stringFormat.replaceAll("nnnnn-nnnn", "n-nnnn-nnnn");
            } else if (ninthDigitFormat.equals("9digit_format_3x2x4")) {
                stringFormat = stringFormat.replaceAll("nnnnn-nnnn", "nnn-nn-nnnn");
            }
        }
        // Drops the area, carrier and country tokens when the number is in the home area and
        // either the format omits the area code or collect is on, and always when the area is
        // unknown. The + then becomes "9090" in collect mode and nothing otherwise.
        if (((formatType.equals("format_type_national_no_area_code") || collect) && sameArea) || numberAreaCode == null) {
            stringFormat = stringFormat.replace("0aa", "").replace("aa", "").replace("cc", "").replace("CC", "");
            stringFormat = collect ? stringFormat.replace("+", "9090") : stringFormat.replace("+", "");
        }
        // National formats lose CC. A zero goes before the area when asked and no carrier code is
        // set, while a carrier code turns + into "0 " unless collect is on; any other + is
        // removed.
        if (!formatType.equals("format_type_international")) {
            stringFormat = stringFormat.replace("CC", "");
            if (zeroBeforeAreaCode.booleanValue() && carrierCode == null) {
                stringFormat = stringFormat.replace("aa", "0aa");
            } else if (carrierCode != null && !collect) {
                stringFormat = stringFormat.replace("+", "0 ");
            }
            stringFormat = stringFormat.replace("+", "");
        }
        // In collect mode outside the home area, the number's own operator replaces the configured
        // carrier code.
        if (collect && !sameArea && phoneNumber.getOperator() != null && !phoneNumber.getOperator().equals("")) {
            carrierCode = phoneNumber.getOperator();
        }
        // Without a carrier code its token disappears. With one, collect mode writes "90" plus the
        // code and removes a zero before the area; otherwise the code is written as is. Any +
        // still left becomes "00 ".
        if (carrierCode == null) {
            stringFormat = stringFormat.replace("cc ", "");
        } else {
            if (collect) {
                stringFormat = stringFormat.replace("0aa", "aa").replace("cc", "90" + carrierCode);
            } else {
                stringFormat = stringFormat.replace("cc", carrierCode);
            }
            stringFormat = stringFormat.replace("+", "00 ");
        }
        // The country code defaults to "55" when the number has none; by this point CC can remain
        // only in international format.
        if (phoneNumber.getCountryCode() != null) {
            stringFormat = stringFormat.replace("CC", phoneNumber.getCountryCode());
        } else {
            stringFormat = stringFormat.replace("CC", "55");
        }
        // An unknown area clears aa; the empty parentheses left behind are removed below.
        if (numberAreaCode != null) {
            stringFormat = stringFormat.replace("aa", numberAreaCode.getCode());
        } else {
            stringFormat = stringFormat.replace("aa", "");
        }
        if (phoneNumber.getNumber().length() == 9) {
            // Fills whichever grouping is present. For "123456789", "nnnnn-" takes digits 0-4, "
            // nnn-" 0-2, "-nnn-" 3-5, "-nn-" 3-4, "nnnn-" 1-4, "-nnnn" 5-8, "-nnn" 6-8 and " n-"
            // digit 0. "-nnn-" and "-nnnn" must run before "-nnn", which would otherwise eat part
            // of a longer group; 3x3x3 thus gives "123-456-789".
            stringFormat = stringFormat.replaceAll("nnnnn-", phoneNumber.getNumber().substring(0, 5) + "-").replaceAll(" nnn-", " " + phoneNumber.getNumber().substring(0, 3) + "-").replaceAll("-nnn-", "-" + phoneNumber.getNumber().substring(3, 6) + "-").replaceAll("-nn-", "-" + phoneNumber.getNumber().substring(3, 5) + "-").replaceAll("nnnn-", phoneNumber.getNumber().substring(1, 5) + "-").replaceAll("-nnnn", "-" + phoneNumber.getNumber().substring(5)).replaceAll("-nnn", "-" + phoneNumber.getNumber().substring(6)).replaceAll(" n-", " " + phoneNumber.getNumber().substring(0, 1) + "-");
        } else if (phoneNumber.getNumber().length() >= 4) {
            // Four to eight digits split after the fourth: "12345678" gives "1234-5678" and
            // "123456" gives "1234-56". Shorter numbers fill the first group and lose the second.
            stringFormat = stringFormat.replace("nnnnn", phoneNumber.getNumber().substring(0, 4)).replace("-nnnn", "-" + phoneNumber.getNumber().substring(4));
        } else {
            stringFormat = stringFormat.replace("nnnnn", phoneNumber.getNumber()).replace("-nnnn", "");
        }
        // Dash, dot and space settings map to those characters, and any other value removes the
        // separators. This replaces every dash in the text, not only the one between digit groups.
        String separated = stringFormat.replaceAll("-", separator.equals("num_separator_dash") ? "-" : separator.equals("num_separator_dot") ? "." : separator.equals("num_separator_space") ? " " : "");
        // Parentheses go when the setting asks, when the no-area-code format applies in the home
        // area without useSimAreaCode, or when the area is unknown.
        if (noParenthesis.booleanValue() || (formatType.equals("format_type_national_no_area_code") && sameArea && !useSimAreaCode) || numberAreaCode == null) {
            separated = separated.replaceAll("\\(", "").replaceAll("\\)", "");
        }
        // Removes spaces if asked, tightens text inside parentheses, spaces a slash, halves double
        // spaces once and trims. For example, national format with carrier "21", area "11" outside
        // the home area and "987654321" goes from "0 21  (11) 98765-4321" to "0 21 (11)
        // 98765-4321".
        String formatted = (noSpaces.booleanValue() ? separated.replaceAll(" ", "").replace("\\/", " \\/ ") : separated).replaceAll("\\( ", "(").replaceAll(" \\)", ")").replaceAll("/", " / ").replaceAll("  ", " ").trim();
        // Special prefix and extension are added after all formatting, so separators and spacing
        // never touch them.
        if (phoneNumber.getSpecialPrefix() != null) {
            formatted = phoneNumber.getSpecialPrefix() + formatted;
        }
        if (phoneNumber.getExtension() != null) {
            return formatted + phoneNumber.getExtension();
        }
        return formatted;
    }
}
