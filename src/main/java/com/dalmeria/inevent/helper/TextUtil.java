package com.dalmeria.inevent.helper;

import java.text.Normalizer;

/**
 * Text helpers for searching.
 */
public class TextUtil {

    /**
     * Drops accents and other combining marks, e.g. "José Conceição" becomes "Jose Conceicao". A
     * null text gives "".
     */
    public static String removeAccentuation(String text) {
        if (text == null) {
            return "";
        }

        final String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
