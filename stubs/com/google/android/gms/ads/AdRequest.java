package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request (an ad service, not served here). It carries nothing;
 * no request is ever sent.
 */
public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "";

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
