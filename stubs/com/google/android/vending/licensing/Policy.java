package com.google.android.vending.licensing;

/**
 * Stand-in for Google Play licensing (not served by a registry): the answer codes.
 */
public interface Policy {
    int NOT_LICENSED = 561;
}
