/*
 * Robolectric tests that write settings keys into the shared preferences, start MainStart on a
 * calculator index through AppRun, and check what the screen then does. The keys are always
 * committed before AppRun.start, and each loop pass rewrites them and starts a fresh activity, so
 * no earlier screen carries over. Helpers press keys by id, send raw touch events and then advance
 * the clock, and pick whichever of the two alternating input fields is visible.
 */
package com.mirilor.mc.calculator.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Each settings key changes what the screen reading it does, where the screen's own test does not show it (exit_app: BackTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingEffectsTest {

    private MainStart activity;

    private void keys(int... ids) {
        for (int id : ids) AppRun.click(activity, id);
    }

    /**
     * The event is stamped with the current uptime at point (5, 5), and then the clock runs hold
     * ms; a DOWN followed by a 1500 ms hold and then an UP is a long press.
     */
    private static void touch(View view, int action, long hold) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
        AppRun.idle(hold);
    }

    /** The one of two alternating fields that is shown. */
    private EditText field(int first, int second) {
        EditText view = activity.findViewById(first);
        // The second field is returned without checking that it is visible.
        return view.getVisibility() == View.VISIBLE ? view : activity.findViewById(second);
    }

    private EditText rpn() {
        return field(R.id.rpn_input, R.id.rpn_input1);
    }

    private String text(int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private String font(int id) {
        // Robolectric's typeface shadow gives the font description, and for these asset fonts the
        // family name is the asset path that the assertions compare.
        return shadowOf(activity.<TextView>findViewById(id).getTypeface()).getFontDescription().getFamilyName();
    }

    @Test
    public void numberFormatDecimalPlacesAndFonts() {
        // With format 6 and two decimals, the percent screen (index 2) shows 10000 ÷ 3 = 3333.333…
        // as "3.333,33", with "," on the separator key.
        AppRun.prefs().edit().putInt("num_format", 6).putInt("dec_places", 2)
                .putInt("font_type", 1).putInt("font_button", 2).putInt("font", 0).commit();
        activity = AppRun.start(2).get();
        keys(R.id.percent_1, R.id.percent_0, R.id.percent_0, R.id.percent_0, R.id.percent_0, R.id.percent_div, R.id.percent_3);
        assertEquals("3.333,33", text(R.id.percent_result));
        assertEquals(",", text(R.id.percent_separator));
        assertEquals("fonts/BigShouldersText-Thin.ttf", font(R.id.percent_1));
        assertEquals("fonts/BigShouldersText-Regular.ttf", font(R.id.percent_input));
    }

    @Test
    public void soundVolumeAndKeepScreenOn() {
        // Two passes check keep_device both off and on, while sound stays on in both.
        for (boolean on : new boolean[] {false, true}) {
            AppRun.prefs().edit().putBoolean("sound", true).putFloat("sound_val", 0.3f)
                    .putBoolean("keep_device", on).commit();
            activity = AppRun.start(2).get();
            touch(activity.findViewById(R.id.percent_1), MotionEvent.ACTION_DOWN, 0);
            touch(activity.findViewById(R.id.percent_1), MotionEvent.ACTION_UP, 0);
            // soundPool is read by reflection from the shown fragment; the first playback of
            // R.raw.key must carry the stored 0.3 volume.
            SoundPool pool = ReflectionHelpers.getField(AppRun.shown(activity), "soundPool");
            assertEquals(0.3f, shadowOf(pool).getResourcePlaybacks(R.raw.key).get(0).leftVolume, 1e-6f);
            assertEquals(on, (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        }
    }

    /** "12" with the cursor after the 1, "5" on the clipboard; a long press, then the menu's paste item. */
    private boolean pasteInto12() {
        // A long press on clear empties the field, so the paste starts from exactly "12".
        activity.findViewById(R.id.rpn_clear).performLongClick();
        keys(R.id.rpn_1, R.id.rpn_2);
        EditText input = rpn();
        input.setSelection(1);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText("5");
        // The DOWN is held for 1500 ms before the UP, so the field sees a long press and opens its
        // menu.
        touch(input, MotionEvent.ACTION_DOWN, 1500);
        touch(input, MotionEvent.ACTION_UP, 0);
        Dialog menu = ShadowDialog.getLatestDialog();
        // No dialog means no context menu, so the caller's assertTrue fails.
        if (menu == null) {
            return false;
        }
        ListView items = ((AlertDialog) menu).getListView();
        // The last row of the menu list is taken as the paste item.
        items.performItemClick(null, items.getCount() - 1, 0);
        AppRun.idle(0);
        return true;
    }

    @Test
    public void algebraicCalculatorKeys() {
        // The first pass uses all defaults and the second flips every key, so each assertion
        // checks both outcomes.
        for (boolean set : new boolean[] {false, true}) {
            AppRun.prefs().edit().putInt("sel_pow", set ? 1 : 0).putInt("calc_percent", set ? 1 : 0)
                    .putBoolean("hide_memory", set).putBoolean("hide_adv", !set).commit();
            activity = AppRun.start(1).get();
            activity.findViewById(R.id.rpn_clear).performLongClick();
            // 2 ^ 3 ^ 2 is worked out as (2³)² = 64 when sel_pow is 0 and as 2^(3²) = 512 when it
            // is 1.
            keys(R.id.rpn_2, R.id.rpn_pow_n, R.id.rpn_3, R.id.rpn_pow_n, R.id.rpn_2);
            assertEquals(set ? "512" : "64", text(R.id.rpn_view));
            activity.findViewById(R.id.rpn_clear).performLongClick();
            // 100 − 10% × 2 gives 100 − 0.2 = 99.8 when calc_percent is 0; when it is 1, 10% is
            // taken of 100, giving (100 − 10) × 2 = 180.
            keys(R.id.rpn_1, R.id.rpn_0, R.id.rpn_0, R.id.rpn_minus, R.id.rpn_1, R.id.rpn_0, R.id.rpn_percent, R.id.rpn_mult, R.id.rpn_2);
            assertEquals(set ? "180" : "99.8", text(R.id.rpn_view));
            assertEquals(set, activity.findViewById(R.id.memory_panel).getVisibility() == View.GONE);
            ViewPager pages = activity.findViewById(R.id.rpn_calculator_pager);
            // The screen is moved to page 1 and π is pressed. The pager stays on page 1 only when
            // hide_adv is false and goes back to page 0 when it is true.
            pages.setCurrentItem(1, false);
            keys(R.id.rpn_pi);
            assertEquals(set ? 1 : 0, pages.getCurrentItem());
        }
        // Paste position 0 replaces the field (position 1, at the cursor: RpnCalculatorTest).
        AppRun.prefs().edit().putBoolean("edit_exp", true).putBoolean("cont_menu", true).putInt("paste_position", 0).commit();
        activity = AppRun.start(1).get();
        assertTrue(pasteInto12());
        // The clipboard "5" replaces the whole field instead of making "152".
        assertEquals("5", rpn().getText().toString());
    }
}
