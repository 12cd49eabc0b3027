/*
 * Robolectric tests of the AppSettings screen. Parallel arrays map each switch and spinner id to
 * its preferences key and default. The first test opens the screen, checks every control against
 * its default, flips each one, changes the volume, pauses, and then reopens the screen to check
 * that both the stored keys and the controls show the changes. The other tests check that leaving
 * restarts the app only after a font change, and that the theme picked in ThemePager is stored and
 * recreates the screen.
 */
package com.mirilor.mc.calculator.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.mirilor.mc.calculator.free.general.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** AppSettings: controls and their keys, the sound row, leaving after a font change, picking a theme. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * SPINNERS[i] is stored under SPINNER_KEYS[i] and starts at SPINNER_DEFAULTS[i], so the three
     * arrays must keep the same length and order.
     */
    private static final int[] SPINNERS = {R.id.pr_format, R.id.pr_decimal, R.id.type_font, R.id.pr_font,
            R.id.pr_font_button, R.id.rpn_sel_pow, R.id.rpn_calc_percent, R.id.rpn_paste_position, R.id.time_logic};
    private static final String[] SPINNER_KEYS = {"num_format", "dec_places", "font_type", "font",
            "font_button", "sel_pow", "calc_percent", "paste_position", "time_logic"};
    private static final int[] SPINNER_DEFAULTS = {0, 0, 0, 1, 1, 0, 0, 0, 1};
    /**
     * SWITCHES[i] pairs with SWITCH_KEYS[i] in the same way.
     */
    private static final int[] SWITCHES = {R.id.pr_context_menu, R.id.high_color, R.id.rpn_auto_mult, R.id.pr_sound,
            R.id.pr_vibro, R.id.pr_hide_adv, R.id.pr_hide_memory, R.id.exit_app, R.id.rpn_edit_expression,
            R.id.time_minus, R.id.pr_keep_device};
    private static final String[] SWITCH_KEYS = {"cont_menu", "view_color", "auto_mult", "sound",
            "vibro", "hide_adv", "hide_memory", "exit_app", "edit_exp", "time_minus", "keep_device"};

    private static ActivityController<AppSettings> open() {
        // setup runs the activity through create, start and resume, and the 100 ms idle lets
        // posted work finish before controls are read.
        ActivityController<AppSettings> controller = Robolectric.buildActivity(AppSettings.class).setup();
        AppRun.idle(100);
        return controller;
    }

    private static boolean defaultOn(String key) {
        // Only these two switches start checked; every other switch starts off.
        return key.equals("auto_mult") || key.equals("hide_adv");
    }

    private static int changed(Spinner spinner, int i) {
        // This gives the position after the default, wrapping around: a default of 1 with 3 items
        // gives 2, and a default of 2 with 3 items gives 0.
        return (SPINNER_DEFAULTS[i] + 1) % spinner.getCount();
    }

    @Test
    public void everyControlIsLoadedFromAndSavedToItsKey() {
        ActivityController<AppSettings> controller = open();
        AppSettings settings = controller.get();
        View soundRow = settings.findViewById(R.id.ll_sound);
        assertEquals(View.GONE, soundRow.getVisibility());
        for (int i = 0; i < SWITCHES.length; i++) {
            CompoundButton control = settings.findViewById(SWITCHES[i]);
            assertEquals(SWITCH_KEYS[i], defaultOn(SWITCH_KEYS[i]), control.isChecked());
            // One click flips each switch away from its default.
            control.performClick();
        }
        assertEquals(View.VISIBLE, soundRow.getVisibility()); // the sound switch shows the volume row
        for (int i = 0; i < SPINNERS.length; i++) {
            Spinner control = settings.findViewById(SPINNERS[i]);
            assertEquals(SPINNER_KEYS[i], SPINNER_DEFAULTS[i], control.getSelectedItemPosition());
            control.setSelection(changed(control, i));
        }
        SeekBar volume = settings.findViewById(R.id.seekBar);
        // The volume bar starts at 40; progress 70 must play at 0.7f and be stored as sound_val
        // 0.7.
        assertEquals(40, volume.getProgress());
        volume.setProgress(70);
        settings.findViewById(R.id.play_button).performClick(); // previews the volume and keeps it
        ShadowSoundPool.Playback played = shadowOf(ReflectionHelpers.<android.media.SoundPool>getField(settings,
                "soundPool")).getResourcePlaybacks(R.raw.key).get(0);
        assertEquals(0.7f, played.leftVolume, 1e-6f);
        // The screen is paused before being reopened; the second screen and the stored keys must
        // then show every changed value.
        controller.pause();

        settings = open().get();
        for (int i = 0; i < SWITCHES.length; i++) {
            boolean set = !defaultOn(SWITCH_KEYS[i]);
            // The fallback !set makes a missing key fail the check.
            assertEquals(SWITCH_KEYS[i], set, AppRun.prefs().getBoolean(SWITCH_KEYS[i], !set));
            assertEquals(SWITCH_KEYS[i], set, settings.<CompoundButton>findViewById(SWITCHES[i]).isChecked());
        }
        for (int i = 0; i < SPINNERS.length; i++) {
            Spinner control = settings.findViewById(SPINNERS[i]);
            // The -1 fallback makes a missing key fail.
            assertEquals(SPINNER_KEYS[i], changed(control, i), AppRun.prefs().getInt(SPINNER_KEYS[i], -1));
            assertEquals(SPINNER_KEYS[i], changed(control, i), control.getSelectedItemPosition());
        }
        assertEquals(0.7f, AppRun.prefs().getFloat("sound_val", 0), 1e-6f);
        assertEquals(70, settings.<SeekBar>findViewById(R.id.seekBar).getProgress());

        // Paste position follows expression editing: off disables it and sets it back to 0.
        Spinner paste = settings.findViewById(R.id.rpn_paste_position);
        assertTrue(paste.isEnabled());
        // edit_exp was switched on by the first pass, so this click turns it off.
        settings.findViewById(R.id.rpn_edit_expression).performClick();
        assertFalse(paste.isEnabled());
        assertEquals(0, paste.getSelectedItemPosition());
    }

    @Test
    public void leavingRestartsTheAppOnlyAfterAFontChange() {
        AppSettings settings = open().get();
        // With nothing changed, back finishes the screen without starting anything.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
        for (int font : new int[] {R.id.pr_font, R.id.pr_font_button}) {
            settings = open().get();
            // Each font spinner is tried alone, and the preferences are cleared after each so the
            // next screen opens with defaults.
            settings.<Spinner>findViewById(font).setSelection(2);
            AppRun.idle(100);
            settings.onBackPressed();
            DrawerTest.assertRestarted(settings);
            AppRun.prefs().edit().clear().commit();
        }
    }

    @Test
    public void pickedThemeIsStoredAndTheScreenComesBackInIt() {
        // Theme 2 is stored first, so the picker must open on page 2.
        AppRun.prefs().edit().putInt("themes", 2).commit();
        ActivityController<AppSettings> controller = open();
        AppSettings settings = controller.get();
        settings.findViewById(R.id.sel_theme).performClick();
        // The settings screen starts ThemePager for a result; its intent is reused to build the
        // pager and then to deliver the result.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ThemePager.class.getName(), pick.getComponent().getClassName());

        ThemePager pager = Robolectric.buildActivity(ThemePager.class, pick).setup().get();
        ViewPager pages = pager.findViewById(R.id.theme_pager);
        assertEquals(2, pages.getCurrentItem());
        pages.setCurrentItem(5, false);
        pager.findViewById(R.id.theme_select).performClick();
        assertTrue(pager.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());

        // The pager's result intent is handed back by hand, as Robolectric does not link the two
        // activities.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(pager).getResultIntent());
        AppRun.idle(100);
        assertEquals(5, AppRun.prefs().getInt("themes", -1));
        // After recreation the controller holds a new instance, which must resolve colorPrimary to
        // theme 5's colour.
        AppSettings recreated = controller.get();
        assertNotSame(settings, recreated);
        TypedValue primary = new TypedValue();
        recreated.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(recreated.getColor(R.color.theme5_primary), primary.data);

        recreated.onBackPressed(); // the pending theme change restarts the app once
        DrawerTest.assertRestarted(recreated);
        // The default of true makes the check fail unless the flag is stored as false.
        assertFalse(AppRun.prefs().getBoolean("change", true));
    }
}
