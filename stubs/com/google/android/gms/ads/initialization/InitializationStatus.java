// Stand-in for the Google Mobile Ads SDK (not served by any registry); only what the app calls.
package com.google.android.gms.ads.initialization;

/** Stand-in: the outcome of MobileAds.initialize. */
public class InitializationStatus {
}
