/*
 * Robolectric tests of MainStart's navigation drawer. A calculator item shows the loaded
 * interstitial and swaps the fragment, while the current item does neither. The rate, contact and
 * pro links start view or send-to intents and do nothing when no app can take them. The menu
 * button opens the drawer. The brightness slider sets window brightness on every screen and saves
 * on release. The day/night icon flips the theme's low bit and relaunches. openDrawer and settle
 * are also used by BackTest.
 */
package com.mirilor.mc.calculator.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.mirilor.mc.calculator.free.general.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.timeconvert.TimeCalculatorFragment;
import app.ui.InterstitialAds;

/** MainStart's drawer: calculator items, store and mail links, menu button, brightness, day/night. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    static DrawerLayout openDrawer(MainStart activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false skips the animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        AppRun.idle(0);
        return drawer;
    }

    /** Robolectric draws no frames: the drawer slides on as each frame's computeScroll would move it. */
    static void settle(DrawerLayout drawer) {
        // Sixty 16 ms frames, about one second, give the slide time to finish.
        for (int frame = 0; frame < 60; frame++) {
            AppRun.idle(16);
            drawer.computeScroll();
        }
    }

    /** The app was relaunched: MainStart with CLEAR_TOP. */
    static void assertRestarted(Activity activity) {
        // getNextStartedActivity also removes the intent from the queue, so each call checks one
        // relaunch.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainStart.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private static View withText(View root, int text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, root.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match; when the text is absent, get(0) throws IndexOutOfBoundsException
        // and the test fails.
        return found.get(0);
    }

    private static void assertOpened(Activity activity, String action, String uri) {
        // Consumes the intent, so successive calls check successive launches in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    private static float brightness(Activity activity) {
        // screenBrightness is a fraction from 0 to 1, or negative when the window follows the
        // system setting.
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void calculatorItemShowsTheLoadedAdAndTheCurrentOneDoesNothing() {
        // Ad state is reset so that the load by this MainStart is the first.
        AdsTest.freshAds();
        MainStart activity = AppRun.start(2).get();
        Object percent = AppRun.shown(activity);
        AppRun.select(activity, R.id.nav_percent);
        // Selecting the calculator already shown keeps the same fragment instance and leaves the
        // ad loaded.
        assertSame(percent, AppRun.shown(activity));
        assertTrue(InterstitialAds.isLoaded());
        AppRun.select(activity, R.id.nav_time);
        assertTrue(AppRun.shown(activity) instanceof TimeCalculatorFragment);
        assertFalse(InterstitialAds.isLoaded());
    }

    @Test
    public void rateContactAndProOpenTheirPages() {
        MainStart activity = AppRun.start(0).get();
        AppRun.select(activity, R.id.nav_rate);
        assertOpened(activity, Intent.ACTION_VIEW, "market://details?id=" + activity.getPackageName());
        AppRun.select(activity, R.id.nav_contact);
        assertOpened(activity, Intent.ACTION_SENDTO, "mailto:developer@mail.example");
        View pro = withText(activity.<NavigationView>findViewById(R.id.nav_view).getHeaderView(0), R.string.nav_pro);
        pro.performClick();
        assertOpened(activity, Intent.ACTION_VIEW, "market://details?id=com.mirilor.mc.calculator.pro");
        // With checkActivities(true), startActivity throws when no activity resolves the intent;
        // the three calls below pass only if MainStart handles that.
        shadowOf(activity.getApplication()).checkActivities(true); // no store or mail app: the links do nothing
        AppRun.select(activity, R.id.nav_rate);
        AppRun.select(activity, R.id.nav_contact);
        pro.performClick();
    }

    @Test
    public void menuButtonOpensTheDrawer() {
        MainStart activity = AppRun.start(0).get();
        withText(activity.getWindow().getDecorView(), R.string.menu_open).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void brightnessSliderStartsAtTheSavedValueMovesTheWindowAndSavesOnRelease() {
        // The system value is seeded so the slider's first position can be told from a default.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
        MainStart activity = AppRun.start(0).get();
        SeekBar bar = openDrawer(activity).findViewById(R.id.seekBarBriginnes);
        assertEquals(77, bar.getProgress()); // nothing saved yet: the system's value
        // 51 gives 0.2 window brightness, consistent with 51/255.
        bar.setProgress(51);
        assertEquals(0.2f, brightness(activity), 1e-4f);
        // Moving the slider saves nothing; only onStopTrackingTouch writes "briginnes".
        assertFalse(AppRun.prefs().contains("briginnes"));
        // The release is sent straight to the listener because no touch drag takes place.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(51, AppRun.prefs().getInt("briginnes", 0));

        // A new MainStart applies the saved value to both the window and the slider.
        activity = AppRun.start(0).get();
        assertEquals(0.2f, brightness(activity), 1e-4f);
        assertEquals(51, openDrawer(activity).<SeekBar>findViewById(R.id.seekBarBriginnes).getProgress());
        // Each of these screens applies the saved brightness on its own start.
        for (Class<? extends Activity> screen : new Class[] {AppSettings.class, HelpMi.class, PrivacyMi.class, ThemePager.class}) {
            assertEquals(screen.getName(), 0.2f, brightness(Robolectric.buildActivity(screen).setup().get()), 1e-4f);
        }
    }

    @Test
    public void dayNightIconShowsTheHalfOfThePairAndTheSwitchFlipsItAndRestarts() {
        MainStart activity = AppRun.start(0).get();
        // Twelve themes in six pairs: even and odd are the two halves, and the switch flips the
        // low bit, so 4 becomes 5 and 5 becomes 4.
        for (int theme = 0; theme < 12; theme++) {
            AppRun.prefs().edit().putInt("themes", theme).commit();
            DrawerLayout drawer = openDrawer(activity);
            ImageView icon = activity.findViewById(R.id.theme_view);
            int half = theme % 2 == 0 ? R.drawable.ic_bright_24px : R.drawable.ic_sunny_24px;
            // The icon shown after opening the drawer must match the theme just written to
            // preferences.
            assertEquals(half, shadowOf(icon.getDrawable()).getCreatedFromResId());
            icon.performClick();
            assertEquals(theme ^ 1, AppRun.prefs().getInt("themes", -1));
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            // Each flip queues one relaunch, consumed here, so every round checks its own.
            assertRestarted(activity);
        }
    }
}
