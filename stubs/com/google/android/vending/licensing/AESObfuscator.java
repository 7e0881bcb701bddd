package com.google.android.vending.licensing;

/**
 * Stand-in for Google Play licensing (not served by a registry). It holds no cipher: obfuscate
 * gives an empty record and unobfuscate always refuses, so no stored licence is ever accepted.
 */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }

    public String obfuscate(String original, String key) {
        return "";
    }

    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        throw new ValidationException("No licence record can be validated by this stand-in");
    }
}
