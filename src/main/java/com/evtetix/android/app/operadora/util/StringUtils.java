/*
 * Title-cases text word by word, lower-casing first with the device's default locale.
 */
package com.evtetix.android.app.operadora.util;

import java.util.Locale;

public class StringUtils {

    /**
     * Upper-cases the first letter of each space-separated word and lower-cases the others:
     * "celular COMERCIAL" gives "Celular Comercial". Null gives null.
     */
    public static String capitalizeWords(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char ch : text.toLowerCase(Locale.getDefault()).toCharArray()) {
            result.append(wordStart ? Character.toUpperCase(ch) : ch);
            // Only the char right after whitespace (or the first char) is upper-cased, so
            // "sul-americano" gives "Sul-americano"; tabs and newlines also start a word.
            wordStart = Character.isWhitespace(ch);
        }
        return result.toString();
    }
}
