/*
 * Small static string helpers with no state.
 */
package com.android.utils;

public class StringUtils {

    /**
     * True only for a non-empty run of the digits 0-9, so "" and "-1" are not numeric.
     */
    public static boolean isNumeric(String str) {
        // Null is also false. The length is not limited, so "99999999999" passes even though it
        // exceeds an int.
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * A whole quantity without decimals ("4"), any other with a dot ("2.5").
     */
    public static String formatQuantity(double quantity) {
        // Very large values fail the check: 1e20 cut to a long becomes Long.MAX_VALUE, so it
        // prints as "1.0E20".
        return quantity == (long) quantity ? String.valueOf((long) quantity) : String.valueOf(quantity);
    }

    /**
     * Counts exact char matches; a null string throws NullPointerException.
     */
    public static int countOccurrences(String str, char character) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == character) {
                count++;
            }
        }
        return count;
    }
}
