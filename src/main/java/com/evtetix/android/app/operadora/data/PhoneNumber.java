/*
 * Splits a dialed string into country code, area code, operator, local number, extension and
 * special prefix, and flags it as special, mobile or national. The constructor strips the input to
 * digits and dial symbols, then runs either the strict parser, which peels prefixes in a fixed
 * order and may hand the rest to CountryCodeParser, or the lenient one, which only splits off +55
 * and an area code. The two setters overwrite fields without reparsing.
 */
package com.evtetix.android.app.operadora.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class PhoneNumber implements Serializable {

    /**
     * Checked in parseStrict after the length test; a match makes the number special, and national
     * only for the prefixes starting with 3 or 4.
     */
    public static final List SHORT_CODES = Arrays.asList("0800", "0300", "0500", "0900", "4001", "4002", "4003", "4004", "3003", "3004", "102", "103", "104");

    private final String original;

    private String countryCode;

    private String areaCode;

    private String operator;

    private String number;

    private String extension;

    private String specialPrefix;

    private boolean special = false;

    private boolean hasCarrierPrefix = false;

    private boolean mobile = false;

    private boolean parsed = false;

    /**
     * Boxed so null means undecided; the local-number step in parseStrict sets it true only while
     * still null, and isNational reads null as false.
     */
    private Boolean national = null;

    public PhoneNumber(String number) {
        this(number, false);
    }

    public PhoneNumber(String number, boolean lenient) {
        if (number == null) {
            number = "";
        }
        this.number = number;
        this.original = number;
        this.number = stripNonDigits();

        if (!lenient) {
            parseStrict();
        } else {
            parseLenient();
        }
    }

    private void splitExtension() {
        // The extension starts at the earliest comma or semicolon and keeps that separator, e.g.
        // "33334444;12" gives number "33334444" and extension ";12"; with neither, it is empty.
        extension = "";
        int indexComma = number.indexOf(',');
        int indexSemicolon = number.indexOf(';');
        if (indexComma != -1 || indexSemicolon != -1) {
            int indexSplit = indexComma == -1 ? -1 : indexComma;
            indexSplit = indexSemicolon == -1 ? indexSplit : (indexSplit == -1 || indexSemicolon < indexSplit) ? indexSemicolon : indexSplit;
            if (indexSplit < number.length()) {
                extension = number.substring(indexSplit);
                number = number.substring(0, indexSplit);
            }
        }
    }

    private void extractSpecialPrefix() {
        specialPrefix = "";
        if (!number.startsWith("*") && !number.startsWith("#")) {
            return;
        }

        // The prefix runs through the last '#', e.g. "*21#5551234" gives prefix "*21#" and number
        // "5551234"; with no '#', or a final '#', the whole string becomes the prefix and number
        // is left empty.
        int last = number.lastIndexOf("#");
        if (last == -1) {
            last = number.length() - 1; // If no # found, itll be all special
        }
        if (last + 1 < number.length()) {
            specialPrefix = number.substring(0, last + 1);
            number = number.substring(last + 1);
        } else {
            specialPrefix = number;
            number = "";
        }
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getOperator() {
        return operator;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getNumber() {
        return number;
    }

    /** Same as {@link #getNumber()}. */
    public String getLocalNumber() {
        return number;
    }

    public String getExtension() {
        return extension;
    }

    public String getOriginal() {
        return original;
    }

    public String getSpecialPrefix() {
        return specialPrefix;
    }

    public boolean isMobile() {
        return mobile;
    }

    public boolean hasCarrierPrefix() {
        return hasCarrierPrefix;
    }

    public boolean isParsed() {
        return parsed;
    }

    public boolean isForeign() {
        return countryCode != null && !countryCode.equals("55");
    }

    public boolean isNational() {
        return national != null && national;
    }

    public boolean isSpecial() {
        return special;
    }

    /**
     * Neither splitter runs on this path, so extension and specialPrefix stay null and '*', '#',
     * ',' and ';' remain in number.
     */
    private void parseLenient() {
        areaCode = null;
        countryCode = null;
        operator = null;
        if (number.startsWith("+")) { // only Brazilian international numbers are handled
            // Any other '+' prefix returns at once, with country and area codes null and mobile
            // false.
            if (!number.startsWith("+55")) {
                return;
            }
            countryCode = "55";
            number = number.substring(3);
        }
        // A leading 0 is skipped, e.g. "01133334444" gives area "11" and number "33334444";
        // "1133334444" gives the same split.
        if (number.startsWith("0")) {
            if (number.length() > 3) {
                areaCode = number.substring(1, 3);
                number = number.substring(3);
            }
        } else {
            if (number.length() > 2) {
                areaCode = number.substring(0, 2);
                number = number.substring(2);
            }
        }
        try {
            if (number.length() > 0 && Integer.valueOf(number.substring(0, 1)) >= 6) { // assume 6-9 for mobiles.
                mobile = true;
            }
        } catch (NumberFormatException e) {

        }
    }

    private void parseStrict() {

        areaCode = null;
        countryCode = null;
        operator = null;
        extractSpecialPrefix();
        splitExtension();

        // deal with +55 / 0055 prefixed numbers
        if ((number.startsWith("+55") || number.startsWith("0055")) && (number.length() > 12)) {
            // E.g. "+5511987654321" becomes "005511987654321" and then "011987654321", which the
            // length-12 step below splits into area "11" and number "987654321"; a bare
            // "5511987654321" reaches the same form in the next step.
            number = number.replace("+", "00");
            countryCode = "55";
            number = "0" + number.substring(4);
        }

        // deal with numbers prefixed by 55 without + or 00
        if (number.startsWith("55") && (number.length() == 12 || number.length() == 13)) {
            countryCode = "55";
            number = "0" + number.substring(2);
        }

        if (number.contains("*")) {
            special = true;
            return;
        }

        if ((!(number.startsWith("+") || number.startsWith("00"))) || (number.startsWith("+55") || number.startsWith("0055"))) {

            // Anything shorter than 7 characters stops here, so "102" on its own is flagged
            // special with national left null.
            if (number.length() < 7 || number.contains("+") || number.contains("#") || number.contains("*")) {
                // invalid number
                special = true;
                return;

            }

            // Short code
            for (Object VALUE : SHORT_CODES) {
                String test = (String) VALUE;
                if (number.startsWith(test)) {
                    special = true;
                    if (number.startsWith("4") || number.startsWith("3")) {
                        national = true;
                    } else {
                        national = false;
                    }
                    return;
                }
            }

            // strip the 9090 carrier prefix
            if (number.startsWith("9090")) {
                // The remainder is then checked by the 90 step below, and a match there sets
                // national back to false.
                number = number.substring(4);
                national = true;
                hasCarrierPrefix = true;
            }

            // 90 is also treated as a carrier prefix
            if (number.startsWith("90")) {
                hasCarrierPrefix = true;
                // E.g. "90211133334444" becomes "0211133334444", which the 13-digit step splits
                // into operator "21", area "11" and number "33334444".
                number = "0" + number.substring(2);
                national = false;
            }

            // The pattern is 0, then area, then 8 or 9 digits; after this the number is too short
            // for the 13/14 step, so at most one of the two applies.
            if (number.startsWith("0") && (number.length() == 11 || number.length() == 12)) {
                areaCode = number.substring(1, 3);
                number = number.substring(3);
                national = false;
            }

            // 0 + operator code + area code + number
            if (number.startsWith("0") && (number.length() == 13 || number.length() == 14)) {
                operator = number.substring(1, 3);
                areaCode = number.substring(3, 5);
                number = number.substring(5);
                national = false;

            }

            // With no leading 0, 10 or 11 digits split as area plus local number, e.g.
            // "1133334444" gives area "11" and number "33334444".
            if (!number.startsWith("0") && (number.length() == 10 || number.length() == 11)) {
                areaCode = number.substring(0, 2);
                number = number.substring(2);
                national = false;

            }

            if (!number.startsWith("0") && !number.startsWith("1") && (number.length() == 8 || number.length() == 9)) {
                if (null == national) {
                    national = true;
                }

                // Only digits remain here, since '#', '*' and '+' exit earlier and the extension
                // separators were split off, so valueOf does not throw.
                if (Integer.valueOf(number.substring(0, 1)) >= 6) { // assume 6-9 for mobiles.
                    mobile = true;
                }
                // A 9-digit number starting below 6 does not return and goes on to
                // CountryCodeParser, as does every number that skipped this step.
                if (mobile || number.length() == 8) {
                    return;
                }
            }

            CountryCodeParser tester = new CountryCodeParser(number);
            countryCode = tester.getCountryCode();
            number = tester.getNumber();
            // parsed becomes true only on this path.
            parsed = true;
            national = false;

        } else {
            // Foreign
            CountryCodeParser tester = new CountryCodeParser(number);
            countryCode = tester.getCountryCode();
            number = tester.getNumber();
            national = false;

        }
    }

    private String stripNonDigits() {
        if (number == null) {
            return null;
        }
        StringBuffer stripped = new StringBuffer();
        for (int i = 0; i < number.length(); i++) {
            char ch = number.charAt(i);
            // Keeps the symbols the parsers look for; spaces, dashes and brackets are dropped.
            if (Character.isDigit(ch) || ch == '*' || ch == '#' || ch == '+' || ch == ';' || ch == ',') {
                stripped.append(ch);
            }
        }
        return stripped.toString();
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    /**
     * Overwrites without reparsing, so the area code, mobile and the other flags keep their
     * earlier values.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return "CC: " + countryCode + " AC: " + areaCode + " OP: " + operator + " NUM: " + number + " " + extension;
    }

}
