// Stand-in for Google Mobile Ads' InitializationStatus (play-services-ads, not served): the SDK's state
// once started.
package com.google.android.gms.ads.initialization;

/**
 * Lacks the library's getAdapterStatusMap.
 */
public interface InitializationStatus {
}
