// Stand-in for Google Mobile Ads' AdSize (not served by any registry): the one size the code names.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
