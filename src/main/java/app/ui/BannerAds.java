/*
 * Builds AdMob banner views: each method creates an AdView, adds it to the caller's FrameLayout,
 * starts a load with a default request and returns the view. The layout is made visible only from
 * the onAdLoaded callback, so it keeps whatever visibility it had until a banner actually loads.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAds {

	public static AdView createBanner(Context context, final FrameLayout layout) {
		final AdView adView =  new AdView(context);
		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		adView.setAdSize(AdSize.BANNER);
		layout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
		// The listener is attached after loadAd starts; onAdLoaded is the only override, so a
		// failed load leaves the layout's visibility unchanged.
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				layout.setVisibility(View.VISIBLE);
			}
		});
		return adView;
	}

	/**
	 * Same flow as createBanner, but the caller chooses the AdSize instead of the standard banner.
	 */
	public static AdView createBannerWithSize(Context context, final FrameLayout layout, AdSize adSize) {
		final AdView adView =  new AdView(context);
		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		adView.setAdSize(adSize);
		layout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				layout.setVisibility(View.VISIBLE);
			}
		});
		return adView;
	}
}
