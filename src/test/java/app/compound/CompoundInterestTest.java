/*
 * Drives the compound-interest screen of MainStart, started through AppRun, by clicking its keypad
 * buttons rather than setting field text, so the app's own key handling formats and validates
 * every value. type turns a key string into button clicks. fields reads all five edit fields as
 * one '|'-joined string, so a single assertion covers them. ok sets both spinners before pressing
 * OK and returns the result text. KeypadTest reuses type, text and fields.
 */
package app.compound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirilor.mc.calculator.free.AppRun;
import com.mirilor.mc.calculator.free.MainStart;
import com.mirilor.mc.calculator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The compound-interest screen (drawer index 4) driven through its keypad. */
@RunWith(RobolectricTestRunner.class)
public class CompoundInterestTest {

    /**
     * Indexed by digit value, so DIGITS[c - '0'] turns '7' into button_7.
     */
    private static final int[] DIGITS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};
    /**
     * The order is the one the next key walks through, and it matches the test values 1000, 12, 2,
     * 12, 1200: principal, yearly rate, duration, periods per year and yearly contribution.
     */
    static final int[] FIELDS = {R.id.adv_edit_1, R.id.adv_edit_2, R.id.adv_edit_3, R.id.adv_edit_4, R.id.adv_edit_5};

    /** Clicks keypad keys: digits, '.' separator, '>' next, '<' previous, 'x' delete. */
    static void type(MainStart a, String keys) {
        for (char c : keys.toCharArray()) {
            // Any character other than a digit, '.', '>' or '<' clicks delete, not only 'x'.
            AppRun.click(a, Character.isDigit(c) ? DIGITS[c - '0'] : c == '.' ? R.id.button_point
                    : c == '>' ? R.id.button_next : c == '<' ? R.id.button_prew : R.id.button_del);
        }
    }

    static String text(MainStart a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The five fields, joined by '|'. */
    static String fields(MainStart a) {
        // Starting from the first field puts '|' only between fields, so an empty field shows as
        // two adjacent bars.
        StringBuilder s = new StringBuilder(text(a, FIELDS[0]));
        for (int i = 1; i < FIELDS.length; i++) s.append('|').append(text(a, FIELDS[i]));
        return s.toString();
    }

    /** Sets both spinners (duration: 0 years, 1 months; contribution: 0 start, 1 end) and presses OK. */
    private static String ok(MainStart a, int period, int addition) {
        ((Spinner) a.findViewById(R.id.percent_period)).setSelection(period);
        ((Spinner) a.findViewById(R.id.add_period)).setSelection(addition);
        // The spinner selections are made first, so the press computes with them.
        AppRun.click(a, R.id.button_ok);
        return text(a, R.id.cc_res);
    }

    @Test
    public void okShowsTheFutureValue() {
        MainStart a = AppRun.start(4).get();
        type(a, "1000>12>2>12>1200");
        assertEquals("1,000|12|2|12|1,200", fields(a));
        AppRun.click(a, R.id.button_ok);
        // 1000·1.01²⁴ ≈ 1269.73, plus 100 paid at the start of each of 24 periods ≈ 2724.32, gives
        // 3994.05.
        assertEquals("$3,994.05", text(a, R.id.cc_res));
        // Each of the two labels holds the currency sign.
        assertEquals("$$", text(a, R.id.text_10) + text(a, R.id.text_11));
    }

    @Test
    public void formulaFollowsBothSpinners() {
        MainStart a = AppRun.start(4).get();
        // 12% a year paid monthly is 1% a period; 1200 a year adds 100 a period.
        type(a, "1000>12>2>12>1200");
        // Two years: 24 periods.
        assertEquals("$3,994.05", ok(a, 0, 0));
        // Paying at the end of each period drops one period of growth: 2724.32/1.01 ≈ 2697.35, and
        // adding 1269.73 gives 3967.08.
        assertEquals("$3,967.08", ok(a, 0, 1));
        // Two months: 2 periods. 1000·1.01² = 1020.10, plus 100·(1.01 + 1.01²) at the start
        // of each period, or 100·(1 + 1.01) at the end.
        assertEquals("$1,223.11", ok(a, 1, 0));
        // 1020.10 + 100·2.01 = 1221.10.
        assertEquals("$1,221.10", ok(a, 1, 1));
    }

    @Test
    public void badInputEmptyingAndClear() {
        // The sound preference is set before start, so the screen creates its sound pools.
        AppRun.prefs().edit().putBoolean("sound", true).commit();
        MainStart a = AppRun.start(4).get();
        // The invalid-sound pool is read from the shown screen by reflection, so its shadow can
        // report which raw resource played.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(AppRun.shown(a), "invalidSoundPool"));
        String error = a.getString(R.string.err_input);
        // Zero rate, then an empty period count, are refused with the invalid sound.
        type(a, "1000>0>2>12");
        assertEquals(error, ok(a, 0, 0));
        assertTrue(sounds.wasResourcePlayed(R.raw.invalid));
        // From the fourth field, "<<" reaches the rate, "x9" replaces the 0, ">>" returns, and
        // "xx" empties the period count.
        type(a, "<<x9>>xx");
        assertEquals("1,000|9|2||", fields(a));
        assertEquals(error, ok(a, 0, 0));
        // No contribution counts as 0: 1000·1.09².
        type(a, "1");
        assertEquals("$1,188.10", ok(a, 0, 0));
        // Emptying the principal, rate, duration or contribution clears the result.
        type(a, "<<x");
        assertEquals("1,000||2|1|", fields(a) + text(a, R.id.cc_res));

        // Restoring the rate brings the result back, so the clear key has something to empty.
        type(a, "9");
        assertFalse(ok(a, 0, 0).isEmpty());
        AppRun.click(a, R.id.button_clear);
        assertEquals("||||", fields(a) + text(a, R.id.cc_res));
        assertTrue(a.findViewById(R.id.adv_edit_1).isFocused());
    }

    @Test
    public void digitLimitsInTwoNumberFormats() {
        MainStart a = AppRun.start(4).get();
        // Ten digits without a fraction, one separator per field.
        type(a, "12345678901>1.5.>3");
        assertEquals("1,234,567,890|1.5|3||", fields(a));

        AppRun.prefs().edit().putInt("num_format", 6).commit();
        // A fresh start is needed so the changed number-format preference is read.
        a = AppRun.start(4).get();
        // The separator key types ','; '.' groups. Ten digits with a fraction.
        type(a, "1234.5678901>1.5.>3");
        // With four whole digits, six fraction digits fill the ten, so the final 1 is dropped.
        assertEquals("1.234,567890|1,5|3||", fields(a));
    }

    @Test
    public void inputsAndSpinnersAreKept() {
        ActivityController<MainStart> c = AppRun.start(4);
        type(c.get(), "1000>12>2>12>1200");
        // Non-default spinner positions, months and end, make it visible whether they are kept.
        String result = ok(c.get(), 1, 1);

        // The stored start_calculator preference shows screen 4 was recorded for the next launch.
        MainStart a = AppRun.restart(c).get();
        assertEquals(4, AppRun.prefs().getInt("start_calculator", 0));
        assertEquals("1,000|12|2|12|1,200", fields(a));
        assertEquals(result, text(a, R.id.cc_res));
        assertEquals(1, ((Spinner) a.findViewById(R.id.percent_period)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) a.findViewById(R.id.add_period)).getSelectedItemPosition());
        // Guards against an empty result, which would make the comparison above pass trivially.
        assertFalse(result.isEmpty());
    }
}
