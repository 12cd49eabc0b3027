/*
 * Opens the time converter from the time calculator's convert key and checks its six unit fields
 * and the breakdown line. convert clears the calculator with AC, types the keys and presses
 * convert; enter touches one field and types into it on the keypad. fields joins month through
 * second and then conv_expr with '|', so one string captures the whole screen. One test attaches
 * the converter directly with its own argument, and the last checks that both the back key and
 * system back return to the calculator.
 */
package app.timeconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import com.mirilor.mc.calculator.free.AppRun;
import com.mirilor.mc.calculator.free.MainStart;
import com.mirilor.mc.calculator.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The time converter, opened from the time calculator's convert key. */
@RunWith(RobolectricTestRunner.class)
public class TimeConvertTest {
    /**
     * The order matches the lookup string "0123456789dhms−×÷C" in convert.
     */
    private static final int[] CALCULATOR_KEYS = {R.id.time_0, R.id.time_1, R.id.time_2, R.id.time_3, R.id.time_4,
            R.id.time_5, R.id.time_6, R.id.time_7, R.id.time_8, R.id.time_9, R.id.time_day, R.id.time_h, R.id.time_m,
            R.id.time_s, R.id.time_minus, R.id.time_mult, R.id.time_div, R.id.time_ac};
    /**
     * The order matches the lookup string "0123456789." in enter.
     */
    private static final int[] KEYPAD = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9, R.id.button_point};
    // Field order in the layout: month, week, day, hour, minute, second.
    private static final int[] FIELDS = {R.id.et_convert_month, R.id.et_convert_week, R.id.et_convert_day,
            R.id.et_convert_hour, R.id.et_convert_minut, R.id.et_convert_second};

    private MainStart activity;

    @Before
    public void start() {
        activity = AppRun.start(3).get();
    }

    /** Types keys on the time calculator ("C" = AC) and presses its convert key. */
    private void convert(String keys) {
        // The leading "C" presses AC, so leftovers from an earlier convert are cleared. A
        // character not in the lookup string gives index -1, and the array read throws.
        for (char c : ("C" + keys).toCharArray()) {
            if (c != ' ') AppRun.click(activity, CALCULATOR_KEYS["0123456789dhms−×÷C".indexOf(c)]);
        }
        AppRun.click(activity, R.id.time_convert);
        AppRun.idle(500);
    }

    /** Touches the field and types into it on the keypad. */
    private void enter(int field, String keys) {
        // A down touch on a field is enough to make it the one the keypad types into.
        activity.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (char c : keys.toCharArray()) AppRun.click(activity, KEYPAD["0123456789.".indexOf(c)]);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Month to second, then the breakdown, "|"-separated. */
    private String fields() {
        StringBuilder all = new StringBuilder();
        for (int id : FIELDS) all.append(text(id)).append('|');
        return all.append(text(R.id.conv_expr)).toString();
    }

    @Test
    public void typingInOneFieldRewritesTheOthers() {
        convert("");
        enter(R.id.et_convert_hour, "2");
        // Two hours are 120 minutes and 7,200 seconds. 2/24 = 0.083333333 day, 2/168 = 0.011904762
        // week, and 2/730 = 0.002739726 month, since a month counts as 730 hours.
        assertEquals("0.002739726|0.011904762|0.083333333|2|120|7,200|2h", fields());
    }

    @Test
    public void secondsAreBrokenDownIntoUnits() {
        convert("");
        // 93,784.005 s = 86,400 + 7,200 + 180 + 4 + 0.005, so the breakdown reads 1d 2h 3m 4s 5ms.
        enter(R.id.et_convert_second, "93784.005");
        assertEquals("1d 2h 3m 4s 5ms", text(R.id.conv_expr));
    }

    @Test
    public void calculatorDurationFillsTheLargestWholeUnit() {
        convert("1h 30m");
        // 1.5 h gives 1.5/24 = 0.0625 day, 1.5/168 = 0.008928571 week and 1.5/730 = 0.002054795
        // month.
        assertEquals("0.002054795|0.008928571|0.0625|1.5|90|5,400|1h 30m", fields());
        String[] keys = {"2d", "30m", "1s÷2"};
        int[] fields = {R.id.et_convert_day, R.id.et_convert_minut, R.id.et_convert_second};
        String[] values = {"2", "30", "0.5"};
        for (int i = 0; i < keys.length; i++) {
            // button_bask goes back to the calculator before each new conversion. The duration
            // then fills the day, minute and second fields with 2, 30 and 0.5.
            AppRun.click(activity, R.id.button_bask);
            convert(keys[i]);
            assertEquals(keys[i], values[i], text(fields[i]));
        }
    }

    @Test
    public void whatIsNoDurationShowsAnErrorOrNothing() {
        String error = activity.getString(R.string.error_expression);
        // A plain product and a negative duration both leave the fields empty with the expression
        // error, while an empty input leaves every field blank.
        convert("2×3");
        assertEquals("||||||" + error, fields());
        AppRun.click(activity, R.id.button_bask);
        convert("1h−2h");
        assertEquals("||||||" + error, fields());
        AppRun.click(activity, R.id.button_bask);
        convert("");
        assertEquals("||||||", fields());
    }

    @Test
    public void conversionsAreExact() {
        convert("");
        enter(R.id.et_convert_second, "45");
        // 45 s = 0.75 min = 0.0125 h, and the breakdown reads 45s.
        assertEquals("0.000017123|0.000074405|0.000520833|0.0125|0.75|45|45s", fields());
        AppRun.click(activity, R.id.button_clear);
        enter(R.id.et_convert_month, "1");
        // 730 h = 30.41666667 d = 43,800 min = 2,628,000 s, and 730 = 30 × 24 + 10 gives "30d
        // 10h".
        assertEquals("1|4.345238095|30.41666667|730|43,800|2,628,000|30d 10h", fields());
    }

    @Test
    public void aNegativeSecondsValueShowsTheNegativeTimeError() {
        // Builds the converter without the calculator so that its argument can be "-1h"; commitNow
        // attaches it before the field is touched.
        TimeConvertFragment converter = new TimeConvertFragment();
        Bundle args = new Bundle();
        args.putString("expr", "-1h");
        converter.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.calculator_fragment, converter).commitNow();
        enter(R.id.et_convert_second, "5");
        // Entering 5 seconds while the argument is negative shows the negative-time error in the
        // breakdown line.
        assertEquals(activity.getString(R.string.error_time_negative), text(R.id.conv_expr));
    }

    @Test
    public void clearEmptiesEveryField() {
        convert("1h 30m");
        AppRun.click(activity, R.id.button_clear);
        assertEquals("||||||", fields());
    }

    @Test
    public void backReturnsToTheCalculator() {
        convert("1h");
        // The converter's own back button and the system back both return to the time calculator.
        AppRun.click(activity, R.id.button_bask);
        AppRun.idle(500);
        assertTrue(AppRun.shown(activity) instanceof TimeCalculatorFragment);
        convert("1h");
        activity.onBackPressed();
        AppRun.idle(500);
        assertTrue(AppRun.shown(activity) instanceof TimeCalculatorFragment);
    }
}
