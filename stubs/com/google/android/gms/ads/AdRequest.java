// Stand-in for the Google Mobile Ads SDK 19.x (not served by any registry): an ad request, which carries nothing here.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Loads for these ad unit ids report ERROR_CODE_NO_FILL instead of an ad (tests add to it). */
    public static final java.util.Set<String> NO_FILL_UNITS = new java.util.HashSet<>();

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
