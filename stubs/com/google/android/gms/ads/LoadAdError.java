// Stand-in for Google Mobile Ads' LoadAdError (play-services-ads, not served): why an ad did not load.
package com.google.android.gms.ads;

/**
 * Holds only a message, where the library's error also has a code.
 */
public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
