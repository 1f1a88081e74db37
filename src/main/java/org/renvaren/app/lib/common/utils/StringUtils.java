/*
 * Null-tolerant text checks and int parsing with a fallback.
 */
package org.renvaren.app.lib.common.utils;

public class StringUtils {

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * Returns the default for null, blank or non-numeric text.
     */
    public static int parseToInt(String text, int defaultValue) {
        if (!isNotBlank(text)) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42, while "4x2" or a number
            // beyond int range gives the default.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
