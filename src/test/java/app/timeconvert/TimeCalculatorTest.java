/*
 * Drives the time calculator (drawer index 3) on a Robolectric activity: key input rules, the live
 * preview in time_view, equals, delete, the history panel with its dialogs, sound and vibration,
 * and the effect of the time_logic and time_minus settings. type maps each character through KEYS
 * to the id at the same index of IDS. input reads whichever of the two overlaid input views is
 * shown. History is read back through its own HistoryStore, which is opened and closed on each
 * call. Settings are written with commit() and then applied by restarting the activity, which
 * rebuilds the fragment.
 */
package app.timeconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mirilor.mc.calculator.free.AppRun;
import com.mirilor.mc.calculator.free.MainStart;
import com.mirilor.mc.calculator.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeCalculatorTest {
    // type(): "<" is ⌫, "C" is AC
    private static final String KEYS = "0123456789.dhms+−×÷%=<C";
    /**
     * Must line up with KEYS index for index: '<' maps to time_clear (⌫) and 'C' to time_ac.
     */
    private static final int[] IDS = {R.id.time_0, R.id.time_1, R.id.time_2, R.id.time_3, R.id.time_4,
            R.id.time_5, R.id.time_6, R.id.time_7, R.id.time_8, R.id.time_9, R.id.time_separator, R.id.time_day,
            R.id.time_h, R.id.time_m, R.id.time_s, R.id.time_plus, R.id.time_minus, R.id.time_mult, R.id.time_div,
            R.id.time_percent, R.id.time_equal, R.id.time_clear, R.id.time_ac};

    private ActivityController<MainStart> controller;
    private MainStart activity;

    @Before
    public void start() {
        controller = AppRun.start(3);
        activity = controller.get();
    }

    private void restart() {
        controller = AppRun.restart(controller);
        activity = controller.get();
    }

    private void type(String keys) {
        // Spaces are skipped, so tests can write "1h 30m" as it is shown. A character missing from
        // KEYS makes indexOf return -1, and the array read throws.
        for (char c : keys.toCharArray()) if (c != ' ') AppRun.click(activity, IDS[KEYS.indexOf(c)]);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The visible one of the two overlaid inputs. */
    private String input() {
        // One of the two inputs is shown at a time; test expectations read the visible one.
        return text(activity.findViewById(R.id.time_input).isShown() ? R.id.time_input : R.id.time_input1);
    }

    private String result() {
        return text(R.id.time_view);
    }

    private TimeCalculatorFragment calculator() {
        return (TimeCalculatorFragment) AppRun.shown(activity);
    }

    private List<HistoryEntry> history() {
        // A separate store on the activity context, closed before returning, shows only what the
        // fragment has written.
        HistoryStore store = new HistoryStore(activity);
        List<HistoryEntry> all = store.getAll();
        store.close();
        return all;
    }

    private void openHistory() {
        AppRun.click(activity, R.id.menu_history);
        AppRun.idle(500);
    }

    private void swipe(float dy) {
        View view = activity.findViewById(R.id.time_view);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Three events 50 ms apart: x drifts 3 px per step and y moves dy/2 per step, so dy = -150
        // goes 200, 125, 50, which is an upward swipe.
        for (int i = 0; i < 3; i++) view.dispatchTouchEvent(MotionEvent.obtain(0, 50 * i, actions[i], 100 + 3 * i, 200 + dy * i / 2, 0));
        AppRun.idle(500);
    }

    private void press(int id, int action) {
        // Sends a single action, so a test can separate the down (vibration) from the up (sound).
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /** Picks the item of the first history row's long-press menu. */
    private void rowMenu(int item) {
        ((ListView) activity.findViewById(R.id.history_list)).getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        // Item indexes follow the row menu: 0 pastes the expression, 1 pastes the result, 2
        // shares, 3 deletes.
        AppRun.idle(500);
    }

    private void answer(int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the dialog message against the resource before pressing the button, so the right
        // dialog is answered.
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        AppRun.idle(500);
    }

    private int topIcon() {
        // getCreatedFromResId shows which arrow drawable, history_up or history_down, the top
        // button holds.
        return shadowOf(((ImageButton) activity.findViewById(R.id.history_top)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void keysFollowTheInputRules() {
        // h, % and + are refused on an empty input. Then + after a bare 3 in a duration is
        // refused, "mm" keeps one m, and − replaces +. After "10%" a second % and a digit are both
        // refused.
        type("h%+");
        assertEquals("", input());
        type("1h3+");
        assertEquals("1h 3", input());
        type("mm+−");
        assertEquals("1h 3m−", input());
        type("10%%5");
        assertEquals("1h 3m−10%", input());
    }

    @Test
    public void previewFollowsEveryKey() {
        type("1h 30m");
        assertEquals("1h 30m", result());
        type("×2");
        // The 3h follows from the default time logic grouping 1h 30m as one duration.
        assertEquals("3h", result());
        // Grouped numbers were formatted a second time.
        type("C5400000.5");
        assertEquals("5,400,000.5", result());
        // Format 6 swaps the separators, '.' for grouping and ',' for decimals; the restart puts
        // the new setting into effect.
        AppRun.prefs().edit().putInt("num_format", 6).commit();
        restart();
        type("C5400000.5");
        assertEquals("5.400.000,5", result());
    }

    @Test
    public void equalsMovesTheResultIntoTheInputAndWritesHistory() {
        type("1h 30m+45m=");
        // After =, the input holds the result and the result line holds the expression.
        assertEquals("2h 15m", input());
        assertEquals("1h 30m+45m", result());
        type("=");
        // After the second =, exactly one history entry holds the expression and its result.
        assertEquals(1, history().size());
        assertEquals("1h 30m+45m", history().get(0).getExpression());
        assertEquals("2h 15m", history().get(0).getResult());
        // a separator typed after a result stays
        type("C5×2=.");
        assertEquals("10.", input());
    }

    @Test
    public void deleteTakesAUnitWithItsNumber() {
        // One delete takes the trailing 3, and two more from "12h" leave "1".
        type("12h 3<");
        assertEquals("12h", input());
        type("<<");
        assertEquals("1", input());
        type("C1s÷2=<");
        // "1s÷2=" leaves "500ms", and one delete removes the whole "ms" unit, leaving "500".
        assertEquals("500", input());
        // The long press on ⌫ is consumed but clears nothing.
        assertTrue(activity.findViewById(R.id.time_clear).performLongClick());
        assertEquals("500", input());
    }

    @Test
    public void allClearEmptiesInputAndResult() {
        type("1h 30mC");
        assertEquals("", input() + result());
    }

    @Test
    public void convertKeyOpensTheConverterWithTheDuration() {
        type("1h 30m");
        // The convert key opens TimeConvertFragment with the current input as its "expr" argument.
        AppRun.click(activity, R.id.time_convert);
        AppRun.idle(500);
        assertTrue(AppRun.shown(activity) instanceof TimeConvertFragment);
        assertEquals("1h 30m", AppRun.shown(activity).getArguments().getString("expr"));
    }

    @Test
    public void historyPanelOpensGrowsAndCloses() {
        TimeCalculatorFragment calculator = calculator();
        // The history menu item toggles the panel open and then closed.
        openHistory();
        assertTrue(calculator.isHistoryOpen());
        openHistory();
        assertFalse(calculator.isHistoryOpen());

        // The first upward swipe opens the panel and the second expands it, which flips the top
        // icon to history_down. Tapping that icon restores history_up, and a downward swipe closes
        // the panel.
        swipe(-150);
        assertTrue(calculator.isHistoryOpen());
        swipe(-150);
        assertEquals(R.drawable.history_down, topIcon());
        activity.findViewById(R.id.history_top).performClick();
        assertEquals(R.drawable.history_up, topIcon());
        swipe(150);
        assertFalse(calculator.isHistoryOpen());

        openHistory();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_history);
        // The navigation button has no id, so it is found as the ImageButton whose drawable is the
        // toolbar's navigation icon.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) child.performClick();
        }
        assertFalse(calculator.isHistoryOpen());

        openHistory();
        // Back closes the panel but stays on the calculator fragment.
        activity.onBackPressed();
        assertFalse(calculator.isHistoryOpen());
        assertEquals(calculator, AppRun.shown(activity));
    }

    @Test
    public void tappedHistoryRowIsPasted() {
        type("1h+1h=C");
        openHistory();
        ListView list = activity.findViewById(R.id.history_list);
        // Tapping a row pastes its expression and closes the panel.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("1h+1h", input());
        assertFalse(calculator().isHistoryOpen());
    }

    @Test
    public void historyRowMenuPastesSharesAndDeletes() {
        type("1h+1h=C");
        openHistory();
        rowMenu(0);
        // Paste expression fills only the input, so input plus result reads just "1h+1h".
        assertEquals("1h+1h", input() + result());
        openHistory();
        rowMenu(1);
        assertEquals("2h", input());
        assertEquals("1h+1h", result());

        openHistory();
        rowMenu(2);
        // The share starts a chooser; the ACTION_SEND intent is inside it under EXTRA_INTENT, with
        // the text "expression = result".
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("1h+1h = 2h", send.getStringExtra(Intent.EXTRA_TEXT));

        // After the share the panel is still open, so the row menu is used again without reopening
        // it.
        rowMenu(3);
        // Cancelling the delete keeps the entry; confirming it removes the entry.
        answer(R.string.history_delete, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, history().size());
        rowMenu(3);
        answer(R.string.history_delete, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, history().size());
    }

    @Test
    public void clearingAllHistoryAsksFirst() {
        type("1h+1h=");
        openHistory();
        // The panel's own menu button is looked up inside layout_history, apart from the toolbar
        // item with the same id.
        View panelMenu = activity.findViewById(R.id.layout_history).findViewById(R.id.menu_history);
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            panelMenu.performClick();
            ((ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
            answer(R.string.calculator_clear_history, button);
            // Cancel keeps the single entry and confirm removes it. Once the history is empty the
            // panel closes, its menu hides and the empty-history text shows.
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE ? 1 : 0, history().size());
        }
        assertFalse(calculator().isHistoryOpen());
        assertEquals(View.GONE, panelMenu.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_text).getVisibility());
    }

    @Test
    public void stateSurvivesARestart() {
        type("1h 30m×2=");
        // Although start_calculator is set to 0, the time calculator is the fragment expected
        // after the restart, with its input and result restored.
        AppRun.prefs().edit().putInt("start_calculator", 0).commit();
        restart();
        assertTrue(AppRun.shown(activity) instanceof TimeCalculatorFragment);
        assertEquals("3h", input());
        assertEquals("1h 30m×2", result());
        type("=");
        assertEquals(1, history().size());
    }

    @Test
    public void keysSoundAndVibrate() throws Exception {
        AppRun.prefs().edit().putBoolean("sound", true).putBoolean("vibro", true).commit();
        restart();
        // soundPool is private, so it is reached by reflection to get its shadow.
        Field pool = TimeCalculatorFragment.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(calculator()));
        assertFalse(sounds.wasResourcePlayed(R.raw.invalid));
        // h as the first key is refused and plays the invalid sound.
        type("h");
        assertTrue(sounds.wasResourcePlayed(R.raw.invalid));
        press(R.id.time_1, MotionEvent.ACTION_DOWN);
        // The down touch alone vibrates for 50 ms.
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        int[] keys = {R.id.time_1, R.id.time_equal, R.id.time_ac};
        int[] played = {R.raw.key, R.raw.ok, R.raw.del};
        // Each up touch plays its own sound: a digit plays key, = plays ok and AC plays del.
        for (int i = 0; i < 3; i++) {
            press(keys[i], MotionEvent.ACTION_UP);
            assertTrue(sounds.wasResourcePlayed(played[i]));
        }
    }

    @Test
    public void durationsFollowTheUnitRules() {
        // Each pair is typed keys and expected preview: 90m normalizes to 1h 30m, 1h÷30 = 2m, 2h −
        // 50% = 1h, and 50% alone is 0.5.
        String[][] cases = {{"1d 2h 3m 4s", "1d 2h 3m 4s"}, {"90m", "1h 30m"}, {"1.5h", "1h 30m"}, {"1s÷2", "500ms"},
                {"1h÷30", "2m"}, {"2×3", "6"}, {"1h+10%", "1h 6m"}, {"2h−50%", "1h"}, {"50%", "0.5"}};
        for (String[] c : cases) {
            type("C" + c[0]);
            assertEquals(c[0], c[1], result());
        }
    }

    @Test
    public void timeLogicSetsWhatADurationTimesANumberIs() {
        for (int logic = 0; logic < 2; logic++) {
            AppRun.prefs().edit().putInt("time_logic", logic).commit();
            restart();
            type("C1h 30m×2");
            // Logic 0 doubles only the 30m (1h + 60m = 2h); logic 1 doubles the whole duration
            // (3h).
            assertEquals(logic == 0 ? "2h" : "3h", result());
            // A minus takes the whole duration.
            type("C2h−1h 30m");
            assertEquals("30m", result());
        }
    }

    @Test
    public void negativeResultsNeedTimeMinus() {
        // With time_minus off, a negative duration shows an error in the preview; = keeps the
        // expression in the input and writes no history.
        String error = activity.getString(R.string.error_time_negative);
        type("1h−2h 30m");
        assertEquals(error, result());
        type("=");
        assertEquals("1h−2h 30m" + error, input() + result());
        assertEquals(0, history().size());

        for (int logic = 0; logic < 2; logic++) {
            // With time_minus on, the preview shows an ASCII "-1h 30m". After =, the input holds
            // the U+2212 form, which can be typed on: −1h 30m + 2h = 30m.
            AppRun.prefs().edit().putInt("time_logic", logic).putBoolean("time_minus", true).commit();
            restart();
            type("C1h−2h 30m");
            assertEquals("-1h 30m", result());
            type("=");
            assertEquals("\u22121h 30m", input());
            type("+2h=");
            assertEquals("30m", input());
        }
    }

    @Test
    public void errorsShowInTheResultLine() {
        // The zero-division error shows live in the preview; after =, the input keeps the
        // expression and the result line shows the error.
        type("5÷0");
        assertEquals(activity.getString(R.string.error_zero), result());
        type("C1h÷0=");
        assertEquals("1h÷0" + activity.getString(R.string.error_zero), input() + result());
    }
}
