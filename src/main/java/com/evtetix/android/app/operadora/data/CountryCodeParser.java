/*
 * All parsing happens in the constructor; the getters only return what it left. The number must
 * not be null, because startsWith on it would throw. The code is found by matching at most the
 * first three digits after the prefix against a fixed set. Both fields are set once and never
 * change afterwards.
 */
package com.evtetix.android.app.operadora.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Splits an international number ("+" or "00" first) into the country calling code and the rest.
 * Without that prefix, or with no known code after it, the code stays null and the number as given.
 */
public class CountryCodeParser {

    /** ITU-T E.164 country calling codes. */
    private static final Set<String> CODES = new HashSet<>(Arrays.asList((
            "1 7 20 27 30 31 32 33 34 36 39 40 41 43 44 45 46 47 48 49 51 52 53 54 55 56 57 58 60 61 62 63 64 65 66 "
            + "81 82 84 86 90 91 92 93 94 95 98 211 212 213 216 218 220 221 222 223 224 225 226 227 228 229 230 231 "
            + "232 233 234 235 236 237 238 239 240 241 242 243 244 245 246 247 248 249 250 251 252 253 254 255 256 "
            + "257 258 260 261 262 263 264 265 266 267 268 269 290 291 297 298 299 350 351 352 353 354 355 356 357 "
            + "358 359 370 371 372 373 374 375 376 377 378 379 380 381 382 383 385 386 387 389 420 421 423 500 501 "
            + "502 503 504 505 506 507 508 509 590 591 592 593 594 595 596 597 598 599 670 672 673 674 675 676 677 "
            + "678 679 680 681 682 683 685 686 687 688 689 690 691 692 800 808 850 852 853 855 856 870 878 880 881 "
            + "882 883 886 888 960 961 962 963 964 965 966 967 968 970 971 972 973 974 975 976 977 979 992 993 994 "
            + "995 996 998").split(" ")));

    private String countryCode;

    private String number;

    /**
     * Codes are tried longest first: "+14155551234" and "0014155551234" give "1" and
     * "4155551234", "+351912345678" gives "351".
     */
    public CountryCodeParser(String number) {
        this.number = number;
        // "+" is checked before "00". Any other start, such as "0412", skips parsing.
        String digits = number.startsWith("+") ? number.substring(1) : number.startsWith("00") ? number.substring(2) : null;
        if (digits == null) {
            return;
        }
        // The length is capped at the digits left, so "+1" tries only length 1. A bare "+" leaves
        // an empty string, so the loop never runs.
        for (int length = Math.min(3, digits.length()); length > 0; length--) {
            // Longest first: for "+447700900123", "447" is not in the set but "44" is, which gives
            // code "44" and number "7700900123".
            if (CODES.contains(digits.substring(0, length))) {
                countryCode = digits.substring(0, length);
                // The rest replaces the number only when a code matched. Otherwise the number
                // keeps its "+" or "00" as given.
                this.number = digits.substring(length);
                return;
            }
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getNumber() {
        return number;
    }
}
