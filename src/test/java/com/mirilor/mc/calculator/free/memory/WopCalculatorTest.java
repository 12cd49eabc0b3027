/*
 * Robolectric tests of the arithmetic calculator fragment shown by MainStart at drawer index 0.
 * press finds keys by id or by the label on a CalculatorButton and idles after each argument. The
 * input, the result view and the memory line are read back as text after each step. Dialogs and
 * the popup menu are driven through Robolectric's shadows. Sound pool, vibrator and span checks
 * read the fragment's state after settings are changed and the activity is restarted through
 * AppRun.restart.
 */
package com.mirilor.mc.calculator.free.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mirilor.mc.calculator.free.AppRun;
import com.mirilor.mc.calculator.free.MainStart;
import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.CalculatorButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

/** The arithmetic calculator (drawer index 0) run in MainStart: its keys, panels, settings and saved state. */
@RunWith(RobolectricTestRunner.class)
public class WopCalculatorTest {
    /**
     * Short names for the angle-unit, power, root and percent keys, used in many tests.
     */
    private static final int RAD = R.id.wop_rad, POW = R.id.wop_pow_n, ROOT = R.id.wop_root_n, PCT = R.id.wop_percent;
    private ActivityController<MainStart> run;
    private MainStart main;

    private void start() {
        run = AppRun.start(0);
        main = run.get();
    }

    private static View key(View view, String label) {
        // Depth-first search for the first CalculatorButton whose text equals the label; it
        // returns null when none matches, and press then throws.
        if (view instanceof CalculatorButton && ((TextView) view).getText().toString().equals(label)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = key(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses keys: each character of a String is a key label (digits, separator, + − × ÷, =, ±, C, √), an Integer a key id. */
    static void press(MainStart main, Object... keys) {
        // Integers and Strings may be mixed; any other type fails the String cast.
        for (Object k : keys) {
            if (k instanceof Integer) {
                main.findViewById((Integer) k).performClick();
            } else {
                for (char c : ((String) k).toCharArray()) {
                    key(AppRun.shown(main).getView(), String.valueOf(c)).performClick();
                }
            }
            // The idle runs once per argument, after all characters of a String have been pressed.
            AppRun.idle(0);
        }
    }

    /** Presses the keys, then checks the input. */
    private void expect(String input, Object... keys) {
        press(main, keys);
        assertEquals(input, in());
    }

    private void clearAll() { main.findViewById(R.id.wop_clear).performLongClick(); }

    static String text(MainStart main, int id) { return ((TextView) main.findViewById(id)).getText().toString(); }

    private String text(int id) { return text(main, id); }

    private String in() { return text(R.id.wop_input); }

    private String shown() { return text(R.id.wop_view); }

    private View v(int id) { return main.findViewById(id); }

    /**
     * The cast holds only while the arithmetic calculator is the shown screen.
     */
    private WopCalculatorFragment frag() { return (WopCalculatorFragment) AppRun.shown(main); }

    /**
     * Only the newest dialog is seen, so ok must follow the action that opened it.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(0);
    }

    @Test
    public void operatorsWorkLeftToRightAndEqualsShowsTheExpression() {
        start();
        // Pressing the second operator works out 2 + 3 first, so the input becomes "5×".
        expect("5×", "2+3×");
        assertEquals("(2+3) = 5", shown());
        expect("20", "4=");
        assertEquals("(5×4) = 20", shown());
        // 1234.5 ÷ 2 = 617.25; the following + is then replaced by ×.
        expect("617.25×", "1234.5÷2+×");
        expect("308.625", ".5=");
        // The second separator is ignored.
        expect("1.5", "1..5");
    }

    @Test
    public void signTogglesTheOperandAndClearDeletesOneCharacterOrAll() {
        start();
        expect("-5×-3", "5±×3±");
        expect("15", "=");
        // Three sign toggles leave 15 negated.
        expect("-15", "±±±");
        // C deletes the last character, and a long press clears both the input and the result
        // view.
        expect("12+", "12+3C");
        expect("12", "C");
        clearAll();
        assertEquals("", in());
        assertEquals("", shown());
    }

    @Test
    public void functionKeysWorkOnTheWholeInputAndOnTheSecondOperand() {
        start();
        int[] ids = {R.id.wop_sin, R.id.wop_cos, R.id.wop_tan, R.id.wop_arc_sin, R.id.wop_arc_cos, R.id.wop_arc_tan,
                R.id.wop_ln, R.id.wop_log, R.id.wop_exp, R.id.wop_round, R.id.wop_factorial, R.id.wop_reciprocal,
                PCT, R.id.wop_square, R.id.wop_cube, R.id.wop_sqrt, R.id.wop_cube_root};
        // operand, result on the whole input in degrees, result on "100+operand" in radians
        String[][] cases = {{"30", "0.5", "-0.988031624"}, {"60", "0.5", "-0.95241298"}, {"45", "1", "1.619775191"},
                {"0.5", "30", "0.523598776"}, {"0.5", "60", "1.047197551"}, {"1", "45", "0.785398163"},
                {"10", "2.302585093", "2.302585093"}, {"1000", "3", "3"}, {"1", "2.718281828", "2.718281828"},
                {"2.5", "3", "3"}, {"5", "120", "120"}, {"4", "0.25", "0.25"}, {"7", "0.07", "7"}, {"12", "144", "144"},
                {"2", "8", "8"}, {"9", "3", "3"}, {"27", "3", "3"}};
        // One press shows "DEG"; round 1 runs in degrees and the press at the end of the round
        // switches to radians for round 2.
        press(main, RAD);
        assertEquals("DEG", text(RAD));
        for (int round = 1; round <= 2; round++) {
            String head = round == 1 ? "" : "100+";
            for (int i = 0; i < ids.length; i++) {
                clearAll();
                // With "100+" in front, the key acts only on the second operand: 7% of 100 gives
                // "100+7", and sin(30) in radians gives "100+-0.988031624".
                expect(head + cases[i][round], head + cases[i][0], ids[i]);
                assertTrue(shown(), shown().endsWith(") = " + cases[i][round]));
            }
            press(main, RAD);
        }
        clearAll();
        // 2¹⁰ is shown with a grouping comma as "1,024".
        expect("1,024", "2", POW, "10=");
        expect("108", "100+2", POW, "3=");
        expect("3", "27", ROOT, "3=");
        // The fourth root of 16 is 2, so 100 + 2 = 102.
        expect("102", "100+16", ROOT, "4=");
    }

    @Test
    public void flippingTheAngleUnitAfterATrigKeyWorksItOutAgain() {
        start();
        // sin(30) in degrees gives 0.5; flipping the unit works it out again in radians.
        expect("100+0.5", "100+30", RAD, R.id.wop_sin);
        expect("100+-0.988031624", RAD);
        assertEquals("RAD", text(RAD));
        assertEquals("(sin(30)) = -0.988031624", shown());
        clearAll();
        expect("0.523598776", "0.5", R.id.wop_arc_sin);
        // arcsin(0.5) is 0.5236 in radians and becomes 30 after the flip to degrees.
        expect("30", RAD);
        // After "=", the flip no longer changes the value.
        expect("30", "=", RAD);
        assertEquals("(30) = 30", shown());
    }

    /** Presses the key; the display must shake at once and then show the error text. */
    private void assertError(View key, String text) {
        key.performClick();
        // The animation is checked before idling, while the shake is still set on the view.
        assertNotNull(text, main.findViewById(R.id.wop_view).getAnimation());
        AppRun.idle(0);
        assertEquals(text, shown());
        clearAll();
    }

    @Test
    public void evaluatorErrorsShowTheirTextsAndShake() {
        start();
        // The failed "=" leaves the expression in the input and shows only the message.
        expect("5÷0", "5÷0=");
        assertEquals("Division by zero", shown());
        // + evaluates the same 5÷0, so the error repeats.
        assertError(key(frag().getView(), "+"), "Division by zero");
        press(main, "2.5");
        assertError(v(R.id.wop_factorial), "Factorial needs a whole number from 0");
        press(main, "200");
        // 200! overflows to the "Infinity" text.
        assertError(v(R.id.wop_factorial), "Infinity");
        press(main, "0");
        assertError(v(R.id.wop_ln), "−Infinity");
        press(main, "5±");
        assertError(v(R.id.wop_sqrt), "√(-5) Error");
        // The fourth root of −16 fails on "=".
        press(main, "16±", ROOT, "4");
        assertError(v(R.id.wop_equal), "Error");
        // The press switches to degrees, where tan(90) is undefined.
        press(main, RAD, "90");
        assertError(v(R.id.wop_tan), "Not a number");
    }

    @Test
    public void percentForms() {
        start();
        // After +, 15% becomes 15% of 200, which is 30.
        expect("200+30", "200+15", PCT);
        assertEquals("(15% of 200) = 30", shown());
        expect("230", "=");
        clearAll();
        expect("200−30", "200−15", PCT);
        clearAll();
        // After ×, 15% becomes 0.15.
        expect("200×0.15", "200×15", PCT);
        expect("30", "=");
        clearAll();
        expect("30÷0.15", "30÷15", PCT);
        expect("200", "=");
        clearAll();
        // With no second operand, the percent acts on 5 alone: 5% is 0.05.
        expect("0.05", "5+", PCT);
    }

    @Test
    public void powerAndRootEntryRules() {
        start();
        // Power with an empty input does nothing.
        expect("", POW);
        // After the second power key the input holds a form waiting for the exponent; "=", + and ±
        // leave it unchanged.
        press(main, "2", POW, POW);
        String placeholder = in();
        expect(placeholder, "=+±");
        expect("1,024+", "10+");
        assertTrue(shown(), shown().endsWith(") = 1,024"));
        // Root after a pending operator is ignored.
        expect("1,024+", ROOT);
        clearAll();
        // 5⁰⁰ = 1.
        expect("1", "5", POW, "00=");
        // C removes the root degree and leaves 27.
        expect("27", "27", ROOT, "3C");
        // Root followed by "=" with no degree keeps the root form: the placeholder without its
        // first character, then √27.
        expect(placeholder.substring(1) + "√27", ROOT, "=");
    }

    private String memory() { return text(R.id.wop_m); }

    @Test
    public void memoryKeysAddSubtractRecallAndClear() {
        start();
        // M+ on an empty input adds 0.
        press(main, R.id.madd);
        assertEquals("Memory = 0", memory());
        press(main, "12.5", R.id.madd);
        assertEquals("Memory = 12.5", memory());
        press(main, "2", R.id.mminus);
        assertEquals("Memory = 10.5", memory());
        // M+ adds the last operand, 3, so the memory goes from 10.5 to 13.5; × then works out 5 +
        // 3 = 8.
        press(main, "5+3", R.id.madd);
        assertEquals("Memory = 13.5", memory());
        expect("8×13.5", "×", R.id.minput);
        // 8 × 13.5 = 108, and MC resets the memory.
        expect("108", "=", R.id.mclear);
        assertEquals("Memory = 0", memory());
    }

    @Test
    public void historyPanelListsReusesDeletesAndClears() {
        start();
        press(main, "1+2=3×4=", R.id.wop_history);
        assertTrue(frag().isHistoryExpanded());
        AppRun.idle(100);
        ListView list = main.findViewById(R.id.history_list);
        // Two calculations give two rows, newest first.
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("3×4", ((TextView) row.findViewById(R.id.history_expr)).getText().toString());
        assertEquals("12", ((TextView) row.findViewById(R.id.history_result)).getText().toString());
        // Clicking a row loads its expression into the input and collapses the panel.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals("1+2", in());
        assertFalse(frag().isHistoryExpanded());

        press(main, R.id.wop_history);
        AppRun.idle(100);
        // A long press asks for confirmation, and ok deletes the row.
        list.getChildAt(0).performLongClick();
        ok();
        assertEquals(1, list.getCount());
        assertEquals("1+2", ((HistoryEntry) list.getItemAtPosition(0)).getExpression());

        press(main, R.id.menu_history);
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .performItemClick(null, 0, 0);
        AppRun.idle(0);
        ok();
        assertFalse(frag().isHistoryExpanded());
        press(main, R.id.wop_history);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_text).getVisibility());
        // Back with the panel open collapses the panel and does not finish the activity.
        main.onBackPressed();
        assertFalse(frag().isHistoryExpanded());
        assertEquals(View.GONE, main.findViewById(R.id.layout_history).getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void stateIsKeptAcrossARestart() {
        start();
        // 1.5 + 1 = 2.5 goes into memory, "+4" is typed, and the unit is flipped to DEG.
        press(main, "1.5+1=", R.id.madd, "+4", RAD);
        // Even with start_calculator set to 3, the restart brings back the arithmetic calculator,
        // and num_format 6 redraws every number with a decimal comma.
        AppRun.prefs().edit().putInt("start_calculator", 3).putInt("num_format", 6).commit();
        run = AppRun.restart(run);
        main = run.get();
        assertTrue(AppRun.shown(main) instanceof WopCalculatorFragment);
        assertEquals("2,5+4", in());
        assertEquals("(1,5+1) = 2,5", shown());
        assertEquals("DEG", text(RAD));
        assertEquals("Memory = 2,5", memory());
        expect("6,5", "=");
    }

    private static void touch(View key) {
        // A DOWN and an UP 10 ms apart make a tap that goes through the key's touch handling,
        // where sound and vibration are triggered.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        AppRun.idle(0);
    }

    private ShadowSoundPool sounds() throws Exception {
        // soundPool is private to the fragment, so it is read by reflection.
        Field field = WopCalculatorFragment.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(frag()));
    }

    private int colouredSpans() {
        // The count of colour spans in the result view shows whether view_color is taking effect.
        return ((Spanned) ((TextView) main.findViewById(R.id.wop_view)).getText())
                .getSpans(0, shown().length(), ForegroundColorSpan.class).length;
    }

    @Test
    public void soundVibrationAndColouringFollowTheSettings() throws Exception {
        start();
        touch(key(frag().getView(), "1"));
        touch(v(R.id.wop_equal));
        // With defaults, no sound, vibration or colouring takes place.
        assertFalse(sounds().wasResourcePlayed(R.raw.key) || sounds().wasResourcePlayed(R.raw.ok));
        assertFalse(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        press(main, "+2=");
        assertEquals(0, colouredSpans());

        // The keys are read again only after a restart.
        AppRun.prefs().edit().putBoolean("sound", true).putBoolean("vibro", true).putBoolean("view_color", true).commit();
        run = AppRun.restart(run);
        main = run.get();
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        touch(key(frag().getView(), "1"));
        assertTrue(sounds().wasResourcePlayed(R.raw.key));
        assertTrue(shadowOf(vibrator).isVibrating());
        // Each key touch vibrates for 50 ms.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        touch(v(R.id.wop_clear));
        assertTrue(sounds().wasResourcePlayed(R.raw.del));
        press(main, "1+2");
        touch(v(R.id.wop_equal));
        assertTrue(sounds().wasResourcePlayed(R.raw.ok));
        assertEquals("(1+2) = 3", shown());
        assertTrue(colouredSpans() > 0);
        press(main, "÷0=");
        // The division by zero plays the invalid sound.
        assertTrue(sounds().wasResourcePlayed(R.raw.invalid));
    }
}
