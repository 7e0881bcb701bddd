/*
 * Reads facts about the running package from the given Context: its package name, whether any of
 * its signing certificates hashes to an expected value, and whether its application info has the
 * debuggable flag set. Every method is static and holds no state, so they can be called in any
 * order.
 */
package com.garretra.middletier.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * Checks on the running package: its name, its signing certificate and its debuggable flag.
 */
public class IntegrityChecker {

    public static String getAppPackage(Context context) {
        return context.getPackageName();
    }

    /**
     * True when the SHA-1 digest of a signing certificate, Base64-encoded, equals expectedDigest.
     */
    public static boolean verifySignature(Context context, String expectedDigest) {
        try {
            // GET_SIGNATURES makes the package manager fill the signatures array, and the loop
            // accepts the package as soon as any one certificate matches, so with several signers
            // one match is enough.
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null) {
                return false;
            }
            for (Signature signature : signatures) {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                // NO_WRAP keeps the Base64 text on one line; a 20-byte SHA-1 digest becomes 28
                // characters ending in one '=', and expectedDigest must be written the same way to
                // compare equal.
                String encoded = Base64.encodeToString(digest.digest(signature.toByteArray()), Base64.NO_WRAP);
                if (encoded.equals(expectedDigest)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unknown package name or a missing digest algorithm, is
            // printed and falls through to false, so a caller cannot tell a failure from a
            // mismatch.
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
