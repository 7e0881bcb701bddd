package com.garretra.middletier.security;

/**
 * Stand-in for the owner's hidden-string decoder, which is not part of this source. It decodes
 * nothing: the encoded text comes back as it is, so checks against hidden strings do not pass.
 */
public class StringDecoder {

    public static String decode(String encoded, int shift) {
        return encoded;
    }
}
