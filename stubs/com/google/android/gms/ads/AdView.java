// Stand-in for the Google Mobile Ads SDK (not served by any registry); only what the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** Stand-in banner: a plain grey box of the ad size that reports onAdLoaded after loadAd. */
public class AdView extends FrameLayout {

  private AdListener adListener;

  public AdView(Context context) {
    super(context);
    setBackgroundColor(Color.LTGRAY);
  }

  /**
   * The SDK needs this id set before loadAd; here it is ignored.
   */
  public void setAdUnitId(String adUnitId) {
  }

  public void setAdSize(AdSize adSize) {
    setMinimumHeight(Math.round(adSize.height * getResources().getDisplayMetrics().density));
  }

  // Reported on the main thread, so a listener set right after loadAd is called too.
  public void loadAd(AdRequest request) {
    // This never fetches or fails, unlike the SDK, which can call onAdFailedToLoad.
    new Handler(Looper.getMainLooper()).post(() -> {
      if (adListener != null) {
        adListener.onAdLoaded();
      }
    });
  }

  public void setAdListener(AdListener listener) {
    adListener = listener;
  }

  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
    adListener = null;
  }
}
