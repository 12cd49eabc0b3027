// Stand-in for the Google Mobile Ads SDK (not served by any registry); only what the app calls.
package com.google.android.gms.ads;

/** Stand-in: events of a full-screen ad. */
public abstract class FullScreenContentCallback {

  public void onAdDismissedFullScreenContent() {
  }

  public void onAdFailedToShowFullScreenContent(AdError adError) {
  }

  public void onAdShowedFullScreenContent() {
  }
}
