/*
 * Null-safe emptiness test: null and "" count as empty, while " " does not.
 */
package com.garretra.middletier.utility;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
