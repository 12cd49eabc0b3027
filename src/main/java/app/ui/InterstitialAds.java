/*
 * Loads and shows one interstitial ad at a time through static state shared by every caller.
 * loadAd fetches an ad only when none is cached, and showAd counts its own calls and shows the
 * cached ad once the call count reaches a threshold. The show callbacks clear the cache, move the
 * threshold ahead and count dismissals, so loadAd must be called again after each show before
 * another ad can appear.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Random;

public class InterstitialAds {

	/**
	 * Set only by the load callback and cleared once the ad is shown; loaded stays true from a
	 * load until the ad is dismissed.
	 */
	private static InterstitialAd interstitialAd = null;
	private static boolean loaded = false;
	private static int callCount = 0;
	private static int showThreshold = 0;
	private static int showCount = 0;

	public static void showAd(Activity activity) {
		if (interstitialAd != null) {
			// The threshold starts at 0, so the first call that holds a loaded ad shows it. After
			// each show the threshold is set 8, 9 or 10 calls ahead; calls made while no ad was
			// loaded do not push it out of reach.
			if (callCount >= showThreshold) {
				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						// Dismissal, not showing, is what counts toward showCount.
						loaded = false;
						showCount++;
					}
					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {}
					@Override
					public void onAdShowedFullScreenContent() {
						// Clearing the cache here lets the next loadAd request a fresh ad.
						interstitialAd = null;
						showThreshold = callCount + randomThreshold();
					}
				});
				interstitialAd.show(activity);
				// showCount changes only in the dismissal callback, so this check sees dismissals
				// from earlier shows; once three have happened every later show sets the boolean
				// preference again.
				if (showCount >= 3) {
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
					edit.putBoolean("reklama", true);
					edit.apply();
				}
			}
		}
		// Incremented on every call, with or without a cached ad, so the threshold measures calls
		// and not shows.
		callCount++;
	}

	private static int randomThreshold() {
		Random r = new Random();
		// nextInt(3) gives 0 to 2, so the gap is 8, 9 or 10 calls.
		return r.nextInt(3) + 8;
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static void loadAd(Context context) {
		// A cached ad makes this a no-op; the check does not cover a load that is still pending.
		if (interstitialAd != null) {
			return;
		}
		InterstitialAd.load(context, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitialAd = ad;
				loaded = true;
			}
			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				interstitialAd = null;
			}
		});
	}
}
