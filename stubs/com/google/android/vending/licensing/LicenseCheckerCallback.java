package com.google.android.vending.licensing;

/**
 * Stand-in for Google Play licensing (not served by a registry).
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
