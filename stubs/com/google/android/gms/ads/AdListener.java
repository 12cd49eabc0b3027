// Stand-in for the Google Mobile Ads SDK (not served by any registry); only what the app calls.
package com.google.android.gms.ads;

/** Stand-in: banner events. */
public abstract class AdListener {

  public void onAdLoaded() {
  }
}
