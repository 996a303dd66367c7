/*
 * Strips accents by Unicode NFD decomposition, which splits each accented letter into its base
 * letter and combining marks and then drops the marks. This can run over a whole string or char by
 * char, where the second keeps the length.
 */
package com.evtetix.android.app.operadora.util;

import java.text.Normalizer;

/**
 * Accent removal for runtime text (filters, contact and operator names). Nothing here decodes
 * stored text.
 */
public class Accents {

    /** Removes the accents: "Évora Ação" gives "Evora Acao". */
    public static String strip(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Removes the accents one char for one char, so an index found in the result is valid in the
     * original text.
     */
    public static String stripEachChar(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            // Each char is decomposed alone, and charAt(0) keeps only its base letter, so "ç"
            // gives "c" and the result has exactly one char per input char.
            result.append(Normalizer.normalize(text.substring(i, i + 1), Normalizer.Form.NFD).charAt(0));
        }
        return result.toString();
    }

    /** Accent-free text usable as a Java identifier part: "telefônica-sp" gives "telefonica_sp". */
    public static String toIdentifier(String text) {
        return strip(text).replaceAll("[^A-Za-z0-9_]", "_");
    }
}
