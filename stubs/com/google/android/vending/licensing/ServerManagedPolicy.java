package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for Google Play licensing (not served by a registry): the policy holds nothing, since
 * the stand-in LicenseChecker refuses every check.
 */
public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
