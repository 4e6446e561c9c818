package com.dalmeria.inevent.helper;

/**
 * Joins strings with a separator, e.g. join(";", {"4", "7"}) gives "4;7".
 */
public class StringJoin {

    public static String join(String separator, String[] parts) {
        StringBuilder builder = new StringBuilder();
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    builder.append(separator);
                }
                builder.append(parts[i]);
            }
        }
        return builder.toString();
    }
}
