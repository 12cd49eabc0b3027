/*
 * Drives the percent calculator on a Robolectric activity by clicking its keys and reading three
 * text views: the input, the preview sentence and the result. Every check starts with a long press
 * on C, so cases that share one activity leave nothing behind for the next. A character maps to a
 * key id in key. type clicks the keys, screen reads the fields back, and assertScreen compares
 * them. A final test sends raw touch events and reads the sound pool and vibrator shadows to see
 * that key feedback follows the saved sound and vibration flags.
 */
package app.compound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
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

/** The percent calculator (drawer index 2) driven through its keys. */
@RunWith(RobolectricTestRunner.class)
public class PercentTest {

    /**
     * Indexed by digit value, so the order must stay 0 to 9: key('7') reads DIGITS['7' - '0'] =
     * DIGITS[7] = R.id.percent_7.
     */
    private static final int[] DIGITS = {R.id.percent_0, R.id.percent_1, R.id.percent_2, R.id.percent_3, R.id.percent_4,
            R.id.percent_5, R.id.percent_6, R.id.percent_7, R.id.percent_8, R.id.percent_9};

    /** Key id of a character: digits, + - / * < > o(f) % . and c (C, one delete). */
    private static int key(char c) {
        // Any character not matched here, not only 'c', falls through to the clear key. A single
        // click on it deletes one character, while type uses a long press on it to clear
        // everything.
        return Character.isDigit(c) ? DIGITS[c - '0'] : c == '+' ? R.id.percent_plus : c == '-' ? R.id.percent_minus
                : c == '/' ? R.id.percent_div : c == '*' ? R.id.percent_mult : c == '<' ? R.id.percent_less
                : c == '>' ? R.id.percent_large : c == 'o' ? R.id.percent_of : c == '%' ? R.id.percent_percent
                : c == '.' ? R.id.percent_separator : R.id.percent_clear;
    }

    /** Clears all with a long press on C, then clicks the keys. */
    private static void type(MainStart a, String keys) {
        // Clearing first makes each screen call independent of whatever the previous case left in
        // the input, preview and result.
        a.findViewById(R.id.percent_clear).performLongClick();
        for (char c : keys.toCharArray()) AppRun.click(a, key(c));
    }

    private static String text(MainStart a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Input, preview sentence and result after typing keys. */
    private static String[] screen(MainStart a, String keys) {
        type(a, keys);
        // The fixed order input, preview, result is what assertScreen indexes as s[0], s[1], s[2].
        return new String[] {text(a, R.id.percent_input), text(a, R.id.percent_view), text(a, R.id.percent_result)};
    }

    private static void assertScreen(MainStart a, String keys, String input, String preview, String result) {
        String[] s = screen(a, keys);
        // The key sequence is the failure message, so a failing case names what was typed.
        assertEquals(keys, input, s[0]);
        // A null preview skips the sentence check; the dangling-operator and error cases use it.
        if (preview != null) assertEquals(keys, preview, s[1]);
        assertEquals(keys, result, s[2]);
    }

    @Test
    public void typingShowsResultAndSentenceAndIsKept() {
        // Drawer index 2 is the percent calculator.
        ActivityController<MainStart> c = AppRun.start(2);
        assertScreen(c.get(), "200+10%", "200 + 10%", "Increase 200 by 10%", "220");

        // After a restart the expression must come back from the "exp" key of the preferences
        // named by R.string.percent_save, and the result must be recomputed from it.
        c = AppRun.restart(c);
        MainStart a = c.get();
        assertEquals(2, AppRun.prefs().getInt("start_calculator", 0));
        assertEquals("200 + 10%", a.getSharedPreferences(a.getString(R.string.percent_save), Context.MODE_PRIVATE).getString("exp", ""));
        assertEquals("200 + 10%", text(a, R.id.percent_input));
        assertEquals("220", text(a, R.id.percent_result));
    }

    @Test
    public void percentFormsAndErrors() {
        MainStart a = AppRun.start(2).get();
        // Dividing by a percent: 200 ÷ 0.10 = 2000, shown with a grouping comma as "2,000".
        assertScreen(a, "200/10%", "200 ÷ 10%", "Divide 200 by 10%", "2,000");
        assertScreen(a, "200-10%", "200 − 10%", "Decrease 200 by 10%", "180");
        assertScreen(a, "200*10%", "200 × 10%", "Multiply 200 by 10%", "20");
        // The change is taken relative to the second number: (150 − 100) / 100 = 50%, and below
        // (100 − 80) / 100 = 20%, while 25 of 200 is 25 / 200 = 12.5%.
        assertScreen(a, "150>100", "150 > 100", "By what percent is 150 greater than 100", "50%");
        assertScreen(a, "80<100", "80 < 100", "By what percent is 80 less than 100", "20%");
        assertScreen(a, "25o200", "25 of 200", "What percent is 25 of 200", "12.5%");
        assertScreen(a, "50%o200", "50% of 200", "Find 50% of 200", "100");
        // Minus right after an operator is the sign of the second number.
        assertScreen(a, "5+-3", "5 + -3", "Increase 5 by -3", "2");
        // A dangling operator is left out of the live result.
        assertScreen(a, "7+", "7 + ", null, "7");

        // Plain division by zero shows the error string, but the comparison forms divide by a zero
        // second number and show Infinity or -Infinity instead.
        assertScreen(a, "5/0", "5 ÷ 0", null, a.getString(R.string.error_zero));
        assertScreen(a, "5>0", "5 > 0", null, "Infinity");
        assertScreen(a, "5<0", "5 < 0", null, "-Infinity");
    }

    @Test
    public void inputRulesAndDeleting() {
        MainStart a = AppRun.start(2).get();
        // No operator or % first; a first separator becomes 0.
        assertEquals("", screen(a, "+%o")[0]);
        // The leading separator is completed to "0." before the 5 is appended.
        assertEquals("0.5", screen(a, ".5")[0]);
        // After a lone minus, + clears the field.
        assertEquals("", screen(a, "-+")[0]);
        // One separator per number; after % only an operator.
        assertEquals("1.2 + 3.4", screen(a, "1.2.+3.4.")[0]);
        // After "5%", the keys 5, % and . are all refused and only + is taken, which leaves "5% +
        // 1".
        assertEquals("5% + 1", screen(a, "5%5%.+1")[0]);
        // A second operator replaces the first.
        assertScreen(a, "6+*o>2", "6 > 2", null, "200%");
        // Ten digits at most, grouped as typed.
        assertEquals("1,234,567,890", screen(a, "12345678901")[0]);

        // C deletes one character, or the whole operator with its spaces.
        assertScreen(a, "12+c", "12", "", "12");
        // Deleting a digit empties the preview sentence, and the result then shows the remaining
        // number.
        assertScreen(a, "123c", "12", "", "12");
        // Deleting the second number leaves the operator and its trailing space, and the result
        // falls back to the first number.
        assertScreen(a, "12+3c", "12 + ", null, "12");
        // A long press on C clears everything.
        type(a, "2+3");
        // True means the long-click listener consumed the press.
        assertTrue(a.findViewById(R.id.percent_clear).performLongClick());
        // The concatenation is empty only if all three fields are empty.
        assertEquals("", text(a, R.id.percent_input) + text(a, R.id.percent_view) + text(a, R.id.percent_result));
    }

    /**
     * Sends a raw down and up touch at (1, 1) instead of a click, then calls AppRun.idle(0) before
     * the caller reads the sound and vibration shadows.
     */
    private static void press(View key) {
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        AppRun.idle(0);
    }

    @Test
    public void soundAndVibrationFollowSettings() {
        // commit() writes at once, so the activity started on the next line sees both flags on.
        AppRun.prefs().edit().putBoolean("sound", true).putBoolean("vibro", true).commit();
        ActivityController<MainStart> c = AppRun.start(2);
        MainStart a = c.get();
        // soundPool is read by reflection from the shown fragment, so the shadow can report which
        // raw resources were played.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(AppRun.shown(a), "soundPool"));
        press(a.findViewById(R.id.percent_5));
        // A touch on a digit key vibrates for 50 ms.
        assertEquals(50, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(sounds.wasResourcePlayed(R.raw.key));
        assertFalse(sounds.wasResourcePlayed(R.raw.del));
        // C deletes the 5, so the input is empty again before the next key.
        press(a.findViewById(R.id.percent_clear));
        assertTrue(sounds.wasResourcePlayed(R.raw.del));
        assertFalse(sounds.wasResourcePlayed(R.raw.invalid));
        // A percent key on an empty input is refused and plays the invalid sound.
        AppRun.click(a, R.id.percent_percent);
        assertTrue(sounds.wasResourcePlayed(R.raw.invalid));

        AppRun.prefs().edit().putBoolean("sound", false).putBoolean("vibro", false).commit();
        // The restart rebuilds the fragment with both flags off, so the sound pool shadow has to
        // be fetched again.
        a = AppRun.restart(c).get();
        sounds = shadowOf((SoundPool) ReflectionHelpers.getField(AppRun.shown(a), "soundPool"));
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        // cancel() drops any vibration left from earlier, so isVibrating reflects only the presses
        // that follow.
        vibrator.cancel();
        press(a.findViewById(R.id.percent_5));
        AppRun.click(a, R.id.percent_percent);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(sounds.wasResourcePlayed(R.raw.key) || sounds.wasResourcePlayed(R.raw.invalid));
    }
}
