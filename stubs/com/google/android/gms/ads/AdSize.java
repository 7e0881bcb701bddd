package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads banner size (an ad service, not served here).
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
