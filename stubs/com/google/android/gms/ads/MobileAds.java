// Stand-in for the Google Mobile Ads SDK (not served by any registry); only what the app calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Stand-in: initialisation completes at once; the volume has no ads to apply to. */
public class MobileAds {

  /**
   * Calls back synchronously on the caller's thread; the SDK reports completion later.
   */
  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    listener.onInitializationComplete(new InitializationStatus());
  }

  public static void setAppVolume(float volume) {
  }
}
