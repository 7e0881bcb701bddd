package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for Google Play licensing (not served by a registry). No licence server is reached:
 * every check is refused with Policy.NOT_LICENSED.
 */
public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
