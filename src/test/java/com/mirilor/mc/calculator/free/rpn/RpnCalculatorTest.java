/*
 * Exercises the algebraic calculator fragment shown by MainStart and its RpnMemoryCells list
 * through Robolectric, using simulated key clicks, touch gestures and menu picks. enter() maps
 * each typed character through KEYS to the matching id in IDS, and check() clears everything
 * before typing, so each case starts from empty input and asserts both the input field and the
 * live preview line. open() and restart() replace run and main; reopenCells() sets cells and
 * toCells, which backFromCells() uses to return the list's result to the calculator. Tests that
 * depend on a preference commit it before open() or restart().
 */
package com.mirilor.mc.calculator.free.rpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.mirilor.mc.calculator.free.AppRun;
import com.mirilor.mc.calculator.free.MainStart;
import com.mirilor.mc.calculator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The algebraic calculator as MainStart shows it (drawer index 1) and its memory-cell list: jobs, rules, mended slips. */
@RunWith(RobolectricTestRunner.class)
public class RpnCalculatorTest {
    // Typed characters and their keys; '.' is the separator key whatever its label.
    private static final String KEYS = "0123456789.+−×÷()%=";
    /**
     * Parallel to KEYS: a character's index picks its key, e.g. '÷' at index 14 gives
     * R.id.rpn_div. The minus is U+2212; an ASCII '-' or any character not in KEYS gives index -1
     * and an array index exception.
     */
    private static final int[] IDS = {R.id.rpn_0, R.id.rpn_1, R.id.rpn_2, R.id.rpn_3, R.id.rpn_4, R.id.rpn_5,
            R.id.rpn_6, R.id.rpn_7, R.id.rpn_8, R.id.rpn_9, R.id.rpn_separator, R.id.rpn_plus, R.id.rpn_minus,
            R.id.rpn_mult, R.id.rpn_div, R.id.rpn_l_bracket, R.id.rpn_r_bracket, R.id.rpn_percent, R.id.rpn_equal};

    private ActivityController<MainStart> run;
    private MainStart main;
    private ActivityController<RpnMemoryCells> cells;
    private Intent toCells;

    private void open() {
        run = AppRun.start(1);
        main = run.get();
    }

    /**
     * main is read again from the returned controller so later lookups use its activity.
     */
    private void restart() {
        run = AppRun.restart(run);
        main = run.get();
    }

    private RpnCalculatorFragment frag() {
        return (RpnCalculatorFragment) AppRun.shown(main);
    }

    // A String is typed key by key, an Integer is a view id.
    private void enter(Object... keys) {
        for (Object key : keys) {
            if (key instanceof Integer) {
                AppRun.click(main, (Integer) key);
            } else {
                for (char c : ((String) key).toCharArray()) {
                    AppRun.click(main, IDS[KEYS.indexOf(c)]);
                }
            }
        }
    }

    private EditText field() {
        EditText first = main.findViewById(R.id.rpn_input);
        // After "=" the typed field goes GONE (see the brackets test) and rpn_input1 holds the
        // result, so this returns whichever field is visible.
        return first.getVisibility() == View.VISIBLE ? first : main.findViewById(R.id.rpn_input1);
    }

    private String input() {
        return field().getText().toString();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void clearAll() {
        // A long press on the clear key clears everything, unlike a tap, which deletes one step.
        main.findViewById(R.id.rpn_clear).performLongClick();
        AppRun.idle(0);
    }

    // Clears all, enters the keys, then checks the input field and the preview line.
    private void check(String expectedInput, String expectedPreview, Object... keys) {
        clearAll();
        enter(keys);
        assertEquals(expectedInput, input());
        // The expected input doubles as the failure message, so a wrong preview names its case.
        assertEquals(expectedInput, expectedPreview, text(R.id.rpn_view));
    }

    // Touches the view, holds it pause ms, and moves by dx, dy before letting go.
    private void gesture(View view, long pause, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Down at (5,5), a move halfway, then up at the full offset; timestamps t+pause+10 and +20
        // make the hold last about pause ms. A 1000 ms hold with no offset acts as a long press,
        // dy -150 as an upward swipe and dx ±150 as a sideways fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppRun.idle(pause);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + pause + 10, MotionEvent.ACTION_MOVE, 5 + dx / 2, 5 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + pause + 20, MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
        // Gives long-press callbacks and animations time to finish before the next assertion.
        AppRun.idle(500);
    }

    private ClipboardManager clipboard() {
        return main.getSystemService(ClipboardManager.class);
    }

    private String clip() {
        return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }

    private ListView history() {
        AppRun.idle(100);
        return main.findViewById(R.id.history_list);
    }

    private float historyY() {
        // Waits 500 ms so the panel's movement ends before its Y is read.
        AppRun.idle(500);
        return main.findViewById(R.id.layout_history).getY();
    }

    private void rowMenu(int itemId) {
        // The context menu for the first history row appears in Robolectric as the latest
        // AlertDialog.
        history().showContextMenuForChild(history().getChildAt(0));
        pick(ShadowAlertDialog.getLatestAlertDialog(), itemId);
    }

    /**
     * Returns -1 when the menu does not offer the item; tests assert -1 to prove it is absent.
     */
    private static int indexOf(android.app.AlertDialog menu, int itemId) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                return i;
            }
        }
        return -1;
    }

    private static void pick(android.app.AlertDialog menu, int itemId) {
        shadowOf(menu).clickOnItem(indexOf(menu, itemId));
        AppRun.idle(500);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(500);
    }

    private static void navigate(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button is the ImageButton whose drawable is the toolbar's navigation
            // icon, so other image buttons are not clicked.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        AppRun.idle(500);
    }

    // Opens the list from the memory button after these keys.
    private void openCells(Object... keys) {
        open();
        enter(keys);
        reopenCells();
    }

    private void reopenCells() {
        enter(R.id.rpn_m);
        // toCells is kept so backFromCells() delivers the result against the same request.
        toCells = shadowOf(main).getNextStartedActivity();
        run.pause().stop();
        cells = Robolectric.buildActivity(RpnMemoryCells.class, toCells).setup();
    }

    private void backFromCells() {
        cells.pause().stop().destroy();
        // The calculator restarts, receives the result, then resumes, so the result arrives before
        // it is in the foreground. Unlike the other memory test class, the result is delivered
        // whatever its code.
        run.restart();
        shadowOf(main).receiveResult(toCells, shadowOf(cells.get()).getResultCode(), shadowOf(cells.get()).getResultIntent());
        run.resume();
        AppRun.idle(0);
    }

    private ListView cellList() {
        AppRun.idle(100);
        return cells.get().findViewById(R.id.memory_list);
    }

    private String row(int position) {
        // Builds the row afresh from the adapter and joins name and value as "name = value".
        View row = cellList().getAdapter().getView(position, null, cellList());
        return ((TextView) row.findViewById(R.id.memory_name)).getText() + " = "
                + ((TextView) row.findViewById(R.id.memory_result)).getText();
    }

    private android.app.AlertDialog cellMenu(int position) {
        cellList().showContextMenuForChild(cellList().getChildAt(position));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Menu options() {
        return ((Toolbar) cells.get().findViewById(R.id.toolbar)).getMenu();
    }

    private static EditText name() {
        return dialog().findViewById(R.id.memory_name);
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void typingShowsALivePreviewWithGroupingAndTimes() {
        open();
        // 12+3.5 gives a preview of 15.5.
        check("12+3.5", "15.5", "12+3.5");
        // Grouping separators go into the input as digits are typed.
        check("1,234,567", "1,234,567", "1234567");
        // π after a number inserts ×; 2×π previews as 6.283185307.
        check("2×π", "6.283185307", "2", R.id.rpn_pi);
        // A trailing open bracket leaves nothing to evaluate, so the preview is empty.
        check("2×(", "", "2(");
    }

    @Test
    public void functionsAndConstantsInsertAndEvaluate() {
        open();
        // tan's bracket is left open and still evaluates: 0+1+0 = 1.
        check("sin(0)+cos(0)+tan(0", "1", R.id.rpn_sin, "0)+", R.id.rpn_cos, "0)+", R.id.rpn_tan, "0");
        check("arcsin(1)+arccos(1)+arctan(0", "1.570796327", R.id.rpn_arc_sin, "1)+", R.id.rpn_arc_cos, "1)+",
                R.id.rpn_arc_tan, "0");
        // ln(℮)=1, log(100)=2, exp(0)=1 and round(2.6)=3 add up to 7; the e key inserts U+212E.
        check("ln(\u212e)+log(100)+exp(0)+round(2.6", "7", R.id.rpn_ln, R.id.rpn_e, ")+", R.id.rpn_log, "100)+",
                R.id.rpn_exp, "0)+", R.id.rpn_round, "2.6");
        // 4+3+9+8+32+24 = 80.
        check("\u221a(16)+\u2073\u221a(27)+3\u00b2+2\u00b3+2^5+4!", "80", R.id.rpn_sqrt, "16)+", R.id.rpn_sqrt_cube,
                "27)+3", R.id.rpn_pow, "+2", R.id.rpn_cube, "+2", R.id.rpn_pow_n, "5+4", R.id.rpn_factorial);
        // The percent applies to the preceding term: π+50% is π×1.5 = 4.71238898.
        check("\u03c0+50%", "4.71238898", R.id.rpn_pi, "+50%");
        check("1E3", "1,000", "1", R.id.rpn_exponent, "3");
    }

    @Test
    public void nthRootTakesASuperscriptIndex() {
        open();
        enter("8", R.id.rpn_sqrt_n, "=");
        // With no index typed, the root shows the ⁿ placeholder and "=" reports an invalid
        // expression.
        assertEquals("\u207f\u221a(8", input());
        assertEquals("Invalid expression", text(R.id.rpn_view));
        // Digits typed after the root become its superscript index: 8 to the power −1/3 is 0.5.
        check("\u207b\u2073\u221a(8", "0.5", "8", R.id.rpn_sqrt_n, "−3");
        // The index 10 is ¹⁰, and 1024 to the power 1/10 is 2; the radicand is still grouped as
        // 1,024.
        check("\u2071\u2070\u221a(1,024", "2", "1024", R.id.rpn_sqrt_n, "10");
    }

    @Test
    public void backspaceTakesFunctionsAndRootsWhole() {
        open();
        // One backspace removes the whole "sin(".
        check("2+", "2", "2+", R.id.rpn_sin, R.id.rpn_clear);
        // The root with its typed index ³ is removed as one unit, leaving the radicand 8.
        check("8", "8", "8", R.id.rpn_sqrt_n, "3", R.id.rpn_clear);
        check("12", "12", "123", R.id.rpn_clear);
        enter("=");
        // After "=" the clear key reads AC, and a single tap empties the input.
        assertEquals("AC", text(R.id.rpn_clear));
        enter(R.id.rpn_clear);
        assertEquals("", input());
    }

    @Test
    public void longPressClearsAllAndUndoBringsItBack() {
        open();
        enter("12+3");
        clearAll();
        assertEquals("", input());
        // After clear-all the equals key reads Undo and restores the cleared 12+3.
        assertEquals("Undo", text(R.id.rpn_equal));
        enter("=");
        assertEquals("12+3", input());
        assertEquals("=", text(R.id.rpn_equal));
    }

    @Test
    public void equalsClosesBracketsAddsTimesAndWritesHistory() {
        // auto_mult is off here, yet "=" still shows the implied × and closes the open bracket:
        // 2×(3+4) = 14.
        AppRun.prefs().edit().putBoolean("auto_mult", false).commit();
        open();
        enter("2(3+4");
        EditText typed = field();
        enter("=");
        assertEquals("2×(3+4)", text(R.id.rpn_view));
        assertEquals(View.GONE, typed.getVisibility());
        assertEquals("14", input());
        assertEquals("AC", text(R.id.rpn_clear));
        enter(R.id.menu_history);
        // The first history row holds the newest result.
        assertEquals("14", ((TextView) history().getChildAt(0).findViewById(R.id.history_result)).getText());
    }

    @Test
    public void radiansAndDegreesSwitchOnTheAngleLabel() {
        open();
        // sin(30) in radians is −0.988031624. Switching to DEG recomputes the preview to 0.5
        // without retyping.
        check("sin(30", "−0.988031624", R.id.rpn_sin, "30");
        assertEquals("RAD", text(R.id.rpn_rad));
        enter(R.id.rpn_rad);
        assertEquals("DEG", text(R.id.rpn_rad));
        assertEquals("0.5", text(R.id.rpn_view));
        enter("=", R.id.rpn_rad);
        assertEquals("RAD", text(R.id.rpn_rad));
        // Toggling back to RAD after "=" recomputes the shown result. The minus sign U+2212 is
        // mapped to ASCII for the comparison.
        assertEquals("-0.988031624", input().replace('\u2212', '-'));
        clearAll();
        assertEquals(View.GONE, main.findViewById(R.id.rpn_rad).getVisibility());
    }

    @Test
    public void memoryKeysWorkOnTheCurrentCell() {
        open();
        // 5 then M+ adds 5, "=" keeps the result 5, and M+ again gives 10.
        enter("5", R.id.madd, "=", R.id.madd);
        assertEquals("Memory = 10", text(R.id.rpn_m));
        check("3", "3", "3", R.id.mminus);
        assertEquals("Memory = 7", text(R.id.rpn_m));
        // minput inserts the memory value with an implied ×, giving 3×7; mclear then zeroes the
        // cell.
        enter(R.id.minput, R.id.mclear);
        assertEquals("3×7", input());
        assertEquals("Memory = 0", text(R.id.rpn_m));
    }

    @Test
    public void memoryListOpensAndATappedCellBecomesCurrent() {
        openCells();
        cellList().performItemClick(cellList().getChildAt(2), 2, 2);
        assertTrue(cells.get().isFinishing());
        backFromCells();
        assertEquals("Memory 2 = 0", text(R.id.rpn_m));
        // deleting a cell before the current one keeps that cell current
        reopenCells();
        // Deleting row 0, which comes before the current Memory 2, must not change which cell is
        // current.
        pick(cellMenu(0), R.id.delete_cell);
        ok();
        backFromCells();
        assertEquals("Memory 2 = 0", text(R.id.rpn_m));
    }

    @Test
    public void historyPanelOpensResizesAndCloses() {
        open();
        float display = main.findViewById(R.id.rpn_display).getHeight();
        enter(R.id.menu_history);
        // The panel opens with its top at the display's height, just below the display.
        assertEquals(display, historyY(), 0);
        enter(R.id.history_top);
        // history_top toggles between full height (Y 0) and the display's height.
        assertEquals(0, historyY(), 0);
        enter(R.id.history_top);
        assertEquals(display, historyY(), 0);
        main.onBackPressed();
        assertFalse(frag().isHistoryShown());
        // Closing with Back moves the panel to the fragment's height, below its visible area.
        assertEquals(frag().getView().getHeight(), historyY(), 0);
        // An upward swipe on the input opens the history panel.
        gesture(field(), 0, 5, -150);
        assertTrue(frag().isHistoryShown());
        gesture(field(), 0, 5, -150);
        navigate(main.findViewById(R.id.toolbar_history));
        assertFalse(frag().isHistoryShown());
    }

    @Test
    public void historyRowsAreReusedAndTheirMenuActs() {
        open();
        enter("2+3=");
        clearAll();
        enter(R.id.menu_history);
        // Tapping a row restores its expression and closes the panel.
        history().performItemClick(history().getChildAt(0), 0, 0);
        assertEquals("2+3", input());
        assertFalse(frag().isHistoryShown());
        rowMenu(R.id.copy_result);
        assertEquals("5", clip());
        rowMenu(R.id.paste_result);
        // Pasting the result puts 5 in the input while the preview line keeps the expression 2+3.
        assertEquals("5", input());
        assertEquals("2+3", text(R.id.rpn_view));
        enter("7");
        // Typing after a pasted result replaces it rather than appending.
        assertEquals("7", input());
        rowMenu(R.id.paste_expression);
        assertEquals("2+3", input());
        rowMenu(R.id.add_memory);
        rowMenu(R.id.add_memory);
        rowMenu(R.id.minus_memory);
        // Memory gets 5+5−5 = 5.
        assertEquals("Memory = 5", text(R.id.rpn_m));
        rowMenu(R.id.clear_memory);
        assertEquals("Memory = 0", text(R.id.rpn_m));
        rowMenu(R.id.send_result);
        // The send item starts a chooser whose EXTRA_INTENT carries the text "expression =
        // result".
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("2+3 = 5", send.getStringExtra(Intent.EXTRA_TEXT));
        rowMenu(R.id.delete_item);
        // Deleting asks first, so the row stays until OK.
        assertEquals(1, history().getCount());
        ok();
        assertEquals(0, history().getCount());
    }

    @Test
    public void clearAllHistoryAsksFirst() {
        open();
        enter("2+3=", "4×5=", R.id.menu_history);
        main.findViewById(R.id.layout_history).findViewById(R.id.menu_history).performClick();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The panel's own menu button opens a popup; its first item clears all history after
        // confirmation, which also closes the panel.
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertEquals(2, history().getCount());
        ok();
        assertEquals(0, history().getCount());
        assertFalse(frag().isHistoryShown());
    }

    @Test
    public void copyPasteMenuOnlyWithItsSetting() {
        open();
        enter("12+3");
        gesture(field(), 1000, 0, 0);
        // With cont_menu off, a long hold on the input shows no menu.
        assertNull(ShadowDialog.getLatestDialog());
        AppRun.prefs().edit().putBoolean("cont_menu", true).commit();
        restart();
        gesture(field(), 1000, 0, 0);
        // The setting is read on start, so the screen is restarted after it is committed.
        assertEquals("Copy (12+3)", dialog().getListView().getAdapter().getItem(0));
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals("12+3", clip());
        clipboard().setPrimaryClip(ClipData.newPlainText("", "2*3"));
        gesture(field(), 1000, 0, 0);
        dialog().getListView().performItemClick(null, 1, 1);
        // A pasted "*" becomes ×, and the preview evaluates 2×3 = 6.
        assertEquals("2×3", input());
        assertEquals("6", text(R.id.rpn_view));
    }

    @Test
    public void keySoundAndVibrationFollowTheirSettings() {
        open();
        gesture(main.findViewById(R.id.rpn_5), 0, 0, 0);
        assertEquals("5", input());
        // soundPool is read by field name through reflection, so renaming that fragment field
        // breaks this test.
        assertFalse(shadowOf((SoundPool) ReflectionHelpers.getField(frag(), "soundPool")).wasResourcePlayed(R.raw.key));
        assertEquals(0, shadowOf(main.getSystemService(Vibrator.class)).getMilliseconds());
        AppRun.prefs().edit().putBoolean("sound", true).putBoolean("vibro", true).commit();
        restart();
        // The taps cover a digit, clear, a repeated separator and "="; each of the four sounds
        // must play at least once, and the vibrator must report 50 ms.
        for (int key : new int[] {R.id.rpn_5, R.id.rpn_clear, R.id.rpn_separator, R.id.rpn_separator, R.id.rpn_equal}) {
            gesture(main.findViewById(key), 0, 0, 0);
        }
        assertEquals(50, shadowOf(main.getSystemService(Vibrator.class)).getMilliseconds());
        for (int sound : new int[] {R.raw.key, R.raw.del, R.raw.ok, R.raw.invalid}) {
            assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(frag(), "soundPool")).wasResourcePlayed(sound));
        }
    }

    @Test
    public void editModeInsertsAndPastesAtTheCursor() {
        AppRun.prefs().edit().putBoolean("edit_exp", true).putInt("paste_position", 1)
                .putBoolean("cont_menu", true).commit();
        open();
        enter("12+3");
        // In edit mode keys insert at the cursor: after "12", the 5 gives 125+3.
        field().setSelection(2);
        enter("5");
        assertEquals("125+3", input());
        clipboard().setPrimaryClip(ClipData.newPlainText("", "7"));
        gesture(field(), 1000, 0, 0);
        dialog().getListView().performItemClick(null, 1, 1);
        // The 7 is pasted at the cursor, and regrouping gives "1,257+3", which previews as 1,260;
        // the cursor lands at 5, just after "1,257".
        assertEquals("1,257+3", input());
        assertEquals("1,260", text(R.id.rpn_view));
        assertEquals(5, field().getSelectionStart());
    }

    @Test
    public void operatorsAndBracketsAreColouredWithTheirSetting() {
        AppRun.prefs().edit().putBoolean("view_color", true).commit();
        open();
        enter("(2+3");
        Spanned text = field().getText();
        assertEquals(0xFF2196F3, text.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        // '(' and '+' get different colour spans, and the digit between them gets none.
        assertEquals(0, text.getSpans(1, 2, ForegroundColorSpan.class).length);
        assertEquals(0xFFF57F17, text.getSpans(2, 3, ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void stateIsKeptAcrossARestart() {
        open();
        enter(R.id.rpn_sin, "30", R.id.rpn_rad, "=", R.id.madd);
        // In DEG, sin(30) = 0.5 goes into Memory with M+, and a leftward fling makes Memory 1
        // current; all of this must survive the restart.
        gesture(main.findViewById(R.id.rpn_view), 0, -150, 5);
        restart();
        assertEquals("0.5", input());
        assertEquals("sin(30)", text(R.id.rpn_view));
        assertEquals("DEG", text(R.id.rpn_rad));
        assertEquals("Memory 1 = 0", text(R.id.rpn_m));
        enter("=");
        // "=" on the restored result brings back the typed expression, without the bracket that
        // "=" had closed.
        assertEquals("sin(30", input());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeHasAllKeysOnOneScreen() {
        open();
        // Landscape uses separate ids for the function, angle and memory keys; digits still use
        // the shared ones. In DEG, sin(30) = 0.5 goes into the cell.
        check("sin(30", "0.5", R.id.rpn_land_sin, "30", R.id.rpn_land_rad, R.id.rpn_land_madd);
        assertEquals("Memory = 0.5", text(R.id.rpn_memory));
        enter(R.id.rpn_memory);
        assertEquals(RpnMemoryCells.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void operatorsReplaceEachOtherOrAreRefused() {
        open();
        // Operators on empty input are refused.
        check("", "", "+×÷");
        // A second operator replaces the first: 5+× becomes 5×.
        check("5×", "5", "5+×");
        // A minus after × is kept as a sign, and the preview is empty until a number follows.
        check("5×−", "", "5×−");
        // A further + replaces both the × and the sign.
        check("5+", "5", "5×−+");
        // After '(' only the minus is accepted.
        check("(−", "", "(×−+");
        // After the exponent mark the minus is kept as an ASCII '-' and + is refused.
        check("1E-", "1", "1", R.id.rpn_exponent, "−+");
    }

    @Test
    public void numbersStopAtTheirLimits() {
        open();
        // Both cases stop at ten digits in all: the 11th integer digit and the 8th decimal after
        // 123 are refused.
        check("1,234,567,890", "1,234,567,890", "12345678901");
        check("123.4567891", "123.4567891", "123.45678912");
        // A separator with no digit before it becomes "0.", a second separator is refused, and a
        // leading zero is not doubled.
        check("5+0.", "5", "5+.");
        check("1.5", "1.5", "1..5");
        check("0", "0", "00");
        // The exponent takes five digits; 1E12345 overflows and previews as Infinity.
        check("1E12345", "Infinity", "1", R.id.rpn_exponent, "123456");
    }

    @Test
    public void bracketsBalanceAndErrorsShowTheirText() {
        open();
        // The error text replaces the preview, and the input stays as typed.
        check("5÷0", "Division by zero", "5÷0=");
        // A closing bracket with no open one to match is refused.
        check("(2)", "2", "(2))");
        check("", "", ")");
        check("\u221a(−4", "Not a number", R.id.rpn_sqrt, "−4");
        check("2.5!", "Factorial needs a whole number from 0", "2.5", R.id.rpn_factorial);
    }

    @Test
    public void sidewaysFlingSwitchesCellsKeepingDotGroupedValues() {
        // Number-format preference 6 is again the one that displays 1234.5 as 1.234,5.
        AppRun.prefs().edit().putInt("num_format", 6).commit();
        open();
        enter("1234.5", R.id.madd, "=");
        gesture(main.findViewById(R.id.rpn_view), 0, -150, 5);
        assertEquals("Memory 1 = 0", text(R.id.rpn_m));
        // Flinging right returns to the first cell, still shown grouped; the history copy gives
        // the plain 1234.5.
        gesture(main.findViewById(R.id.rpn_view), 0, 150, 5);
        assertEquals("Memory = 1.234,5", text(R.id.rpn_m));
        enter(R.id.menu_history);
        rowMenu(R.id.copy_result);
        assertEquals("1234.5", clip());
    }

    @Test
    public void editModeKeepsZeroPointRootIndexAndExponents() {
        AppRun.prefs().edit().putBoolean("edit_exp", true).commit();
        open();
        enter("−5");
        field().setSelection(0);
        enter(".");
        // In edit mode a separator typed before a sign becomes "0." inserted at the cursor.
        assertEquals("0.−5", input());
        clearAll();
        enter("8", R.id.rpn_sqrt_n, "0", R.id.rpn_pi);
        // The index 0 is kept, and π is not added after the root.
        assertEquals("8\u2070\u221a(", input());
        // Backspace removes a bare "0." whole.
        check("5+", "5", "5+.", R.id.rpn_clear);
        enter("1", R.id.rpn_exponent, "−5");
        field().setSelection(4);
        enter(R.id.rpn_clear);
        // With the cursor just after E in 5+1E-5, backspace removes the E and its sign: 5+15.
        assertEquals("5+15", input());
        check("5", "5", "5", R.id.mminus);
        clearAll();
        enter(R.id.minput, "2+1", R.id.rpn_exponent, "3");
        field().setSelection(2);
        enter(R.id.rpn_exponent);
        // 5 and M− leave −5 in the cell; minput inserts "-5", so the keys give -52+1E3. The
        // exponent mark inserted at cursor 2 then yields -5E2+1E3.
        assertEquals("-5E2+1E3", input());
    }

    @Test
    public void cellListShowsLocalisedValuesAndIsSavedOnLeavingByUp() {
        AppRun.prefs().edit().putInt("num_format", 6).commit();
        openCells("1234.5", R.id.madd);
        assertEquals(5, cellList().getCount());
        assertEquals("Memory = 1.234,5", row(0));
        for (int i = 1; i < 5; i++) {
            // The other four cells are named Memory 1 to Memory 4 and hold zero.
            assertEquals("Memory " + i + " = 0", row(i));
        }
        pick(cellMenu(0), R.id.replace_name);
        name().setText("Tax");
        ok();
        navigate(cells.get().findViewById(R.id.toolbar));
        assertTrue(cells.get().isFinishing());
        backFromCells();
        // The rename and the current cell reach the calculator after leaving by Up.
        assertEquals("Tax = 1.234,5", text(R.id.rpn_m));
    }

    @Test
    public void cellRenameAndAddAskFirstForATakenName() {
        openCells();
        pick(cellMenu(1), R.id.replace_name);
        assertEquals("Memory 1", name().getText().toString());
        name().setText("");
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name().setText("Tax");
        ok();
        pick(cellMenu(2), R.id.replace_name);
        name().setText("Tax");
        ok();
        // Row 2 keeps its old name until the rename is confirmed; then both rows are named Tax.
        assertEquals("Rename memory cell ?", message());
        assertEquals("Memory 2 = 0", row(2));
        ok();
        assertEquals("Tax = 0", row(1));
        assertEquals("Tax = 0", row(2));
        options().performIdentifierAction(R.id.memory_add, 0);
        // With five cells, the suggested name for a new one is Memory 5, and it is appended at the
        // end.
        assertEquals("Memory 5", name().getText().toString());
        ok();
        assertEquals("Memory 5 = 0", row(5));
        options().performIdentifierAction(R.id.memory_add, 0);
        name().setText("Tax");
        ok();
        assertEquals("Add another cell with the same name?", message());
        // A taken name asks first; the count stays at 6 until OK adds a seventh row.
        assertEquals(6, cellList().getCount());
        ok();
        assertEquals("Tax = 0", row(6));
    }

    @Test
    public void cellsAreZeroedAndDeletedOneOrAll() {
        openCells("5", R.id.madd);
        // A cell at zero offers no zeroing item.
        assertEquals(-1, indexOf(cellMenu(1), R.id.clear_result));
        pick(cellMenu(0), R.id.clear_result);
        assertEquals("Memory = 0", row(0));
        pick(cellMenu(1), R.id.delete_cell);
        assertEquals("Delete Memory 1?", message());
        ok();
        assertEquals(4, cellList().getCount());
        assertEquals("Memory 2 = 0", row(1));
        // After Memory 1 is deleted, the result already carries "number" 0, the index of the cell
        // still current.
        assertEquals(0, shadowOf(cells.get()).getResultIntent().getIntExtra("number", -1));

        openCells("5", R.id.madd);
        assertTrue(options().getItem(1).isEnabled());
        assertTrue(options().getItem(2).isEnabled());
        options().performIdentifierAction(R.id.memory_clear, 0);
        ok();
        assertEquals("Memory = 0", row(0));
        options().performIdentifierAction(R.id.memory_all_delete, 0);
        ok();
        assertEquals(1, cellList().getCount());
        assertEquals("Memory = 0", row(0));
        // The single remaining cell offers no delete item.
        assertEquals(-1, indexOf(cellMenu(0), R.id.delete_cell));
        backFromCells();
        enter(R.id.rpn_m);
        // The list is reopened by hand because the current calculator is kept and not restarted by
        // open().
        cells = Robolectric.buildActivity(RpnMemoryCells.class, shadowOf(main).getNextStartedActivity()).setup();
        assertFalse(options().getItem(1).isEnabled());
        assertFalse(options().getItem(2).isEnabled());
        options().performIdentifierAction(R.id.memory_add, 0);
        ok();
        ((Toolbar) cells.get().findViewById(R.id.toolbar)).showOverflowMenu();
        AppRun.idle(0);
        assertTrue(options().getItem(2).isEnabled());
    }
}
