// Stand-in for the Google Mobile Ads SDK (not served by any registry); only what the app calls.
package com.google.android.gms.ads.initialization;

/** Stand-in: called once MobileAds.initialize is done. */
public interface OnInitializationCompleteListener {
  void onInitializationComplete(InitializationStatus status);
}
