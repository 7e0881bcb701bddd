package com.google.android.vending.licensing;

/**
 * Stand-in for Google Play licensing (not served by a registry): thrown when a stored value
 * cannot be read back.
 */
public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
