// Stand-in for the Google Mobile Ads SDK (not served by any registry); only what the app calls.
package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in: a banner size in dp. */
public class AdSize {

  public static final AdSize BANNER = new AdSize(320, 50);

  final int width;
  final int height;

  AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * The height is fixed at 50 here; the SDK computes an adaptive height for the device.
   */
  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
    return new AdSize(width, 50);
  }
}
