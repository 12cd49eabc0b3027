// Stand-in for the Google Mobile Ads SDK (not served by any registry); only what the app calls.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/** Stand-in: the outcome of InterstitialAd.load. */
public abstract class InterstitialAdLoadCallback {

  public void onAdLoaded(InterstitialAd ad) {
  }

  /**
   * This stub's InterstitialAd.load never calls this, since it always succeeds.
   */
  public void onAdFailedToLoad(LoadAdError adError) {
  }
}
