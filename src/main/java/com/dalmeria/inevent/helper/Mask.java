package com.dalmeria.inevent.helper;

import android.widget.EditText;

/**
 * Input masks such as the CPF pattern "###.###.###-##": each '#' takes the next digit or letter
 * typed, every other pattern character is inserted as it is.
 */
public class Mask {

    /**
     * Strips the separator characters a mask adds, e.g. "123.456.789-01" gives "12345678901".
     */
    public static String unmask(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("[.\\-/()\\s]", "");
    }

    /**
     * Formats text with the pattern and writes the result into target when it differs, with the
     * cursor at the end. Text beyond the pattern is dropped. Returns the masked text.
     */
    public static String mask(String pattern, String text, EditText target) {
        String plain = unmask(text);
        StringBuilder masked = new StringBuilder();

        int i = 0;
        for (int p = 0; p < pattern.length() && i < plain.length(); p++) {
            char m = pattern.charAt(p);
            if (m == '#') {
                masked.append(plain.charAt(i));
                i++;
            } else {
                masked.append(m);
            }
        }

        String result = masked.toString();
        // Writing only on a change keeps a text watcher that calls this from looping.
        if (target != null && !result.equals(target.getText().toString())) {
            target.setText(result);
            target.setSelection(result.length());
        }
        return result;
    }
}
