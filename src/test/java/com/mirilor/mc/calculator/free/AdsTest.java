/*
 * Robolectric tests of the ad code. On the settings screen, the banner container that the layout
 * hides is visible with an AdView inside once the activity is set up. InterstitialAds shows its ad
 * on the first drawer selection after a load, and later after 8 to 10 calls. After the third show,
 * "reklama" is set and no further ad loads. freshAds resets InterstitialAds' static fields by
 * reflection, and tests that depend on that state call it first.
 */
package com.mirilor.mc.calculator.free;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.mirilor.mc.calculator.free.general.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.ui.InterstitialAds;

/** Ads stand-in: banners show their containers once loaded; the interstitial's show rule. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** InterstitialAds keeps its state in statics, which outlive a test: back to a fresh process. */
    static void freshAds() {
        // The names must match InterstitialAds' static fields exactly, or setStaticField fails at
        // run time.
        ReflectionHelpers.setStaticField(InterstitialAds.class, "interstitialAd", null);
        ReflectionHelpers.setStaticField(InterstitialAds.class, "loaded", false);
        for (String count : new String[] {"callCount", "showThreshold", "showCount"}) {
            ReflectionHelpers.setStaticField(InterstitialAds.class, count, 0);
        }
    }


    @Test
    public void bannerShowsItsContainerOnceLoaded() {
        AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
        // The layout inflated with no parent shows its declared state, GONE, to compare with the
        // live screen.
        View hidden = LayoutInflater.from(settings).inflate(R.layout.settings, null).findViewById(R.id.layout_admob);
        assertEquals(View.GONE, hidden.getVisibility());
        ViewGroup admob = settings.findViewById(R.id.layout_admob);
        assertEquals(View.VISIBLE, admob.getVisibility());
        assertTrue(admob.getChildAt(0) instanceof AdView);
    }

    @Test
    public void interstitialShowsFirstThenEveryEightToTenCallsUntilThirdDismissal() {
        freshAds();
        // Called with null and no ad loaded; the call must not throw.
        InterstitialAds.showAd(null); // a call before any ad has loaded
        MainStart activity = AppRun.start(0).get();
        assertTrue(InterstitialAds.isLoaded());
        AppRun.select(activity, R.id.nav_help); // the first call with a loaded ad shows it
        assertFalse(InterstitialAds.isLoaded());
        for (int show = 2; show <= 3; show++) {
            activity = AppRun.start(0).get(); // the next MainStart loads the next ad
            int calls = 0;
            // The cap of 20 ends the loop if no ad is ever shown, and the range check then fails
            // with the count.
            while (InterstitialAds.isLoaded() && calls < 20) {
                AppRun.select(activity, R.id.nav_help);
                calls++;
            }
            assertTrue("shown after " + calls, calls >= 8 && calls <= 10);
            // Only the third show sets "reklama".
            assertEquals(show == 3, AppRun.prefs().getBoolean("reklama", false));
        }
        AppRun.start(0);
        assertFalse(InterstitialAds.isLoaded()); // "reklama" true: no ad is loaded
    }
}
