/*
 * Helpers for the Robolectric tests that drive MainStart. start writes the default preferences so
 * help is skipped and the chosen calculator opens, then builds and sets up the activity and drains
 * the main looper. The other helpers find the shown fragment, click views, select drawer items and
 * restart. Each runs the looper afterwards, so tests see finished work. Preferences persist across
 * calls within a test, and restart depends on that.
 */
package com.mirilor.mc.calculator.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Test helper: runs MainStart as the launcher does, past the once-per-version help screen. */
public final class AppRun {
    private AppRun() {}

    /** The default preferences of the app under test. */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts MainStart on calculator 0-4 ("start_calculator"), help already seen. */
    public static ActivityController<MainStart> start(int calculator) {
        // commit writes synchronously, so both values are in place before setup reads them.
        prefs().edit().putInt("start_calculator", calculator).putLong("last_version_code", 1).commit();
        ActivityController<MainStart> controller = Robolectric.buildActivity(MainStart.class).setup();
        // Runs tasks posted during setup, so the calculator fragment is in place on return.
        idle(0);
        return controller;
    }

    /** The calculator fragment MainStart shows. */
    public static Fragment shown(MainStart activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.calculator_fragment);
    }

    /** Runs the main looper's tasks due within the next ms milliseconds. */
    public static void idle(long ms) {
        // idleFor advances the paused looper's clock and runs every posted or delayed task that
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Clicks the view with this id in the activity's window. */
    public static void click(MainStart activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle(0);
    }

    /** Taps this drawer item; MainStart acts on it 300 ms later. */
    public static void select(MainStart activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        // 400 ms covers the 300 ms delay with room to spare.
        idle(400);
    }

    /** Stops and restarts MainStart, as leaving the app and coming back does. */
    public static ActivityController<MainStart> restart(ActivityController<MainStart> controller) {
        controller.pause().stop().destroy();
        // start_calculator is read back and written again, so the relaunched MainStart opens on
        // the calculator the preferences hold.
        return start(prefs().getInt("start_calculator", 0));
    }
}
