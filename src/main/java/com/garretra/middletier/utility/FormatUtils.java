package com.garretra.middletier.utility;

public class FormatUtils {
    /**
     * Replaces every digit with 8, so text measured from the result does not depend on which
     * digits it shows.
     */
    public static String maskDigits(String text) {
        return text.replaceAll("[0-9]", "8");
    }
}
