/*
 * Drives the memory-cell screen through Robolectric. Each test starts MainStart, may add a typed
 * number to the current cell with M+, taps the memory button and builds WopMemoryCells from the
 * intent the calculator tried to start. The fields run, main, request and cells are set by open()
 * and reopen() and read by every other helper, so open() must come first in a test. Leaving always
 * goes through back(), which restarts the calculator so its memory label can be checked against
 * the cell the screen left current.
 */
package com.mirilor.mc.calculator.free.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.mirilor.mc.calculator.free.memory.WopCalculatorTest.dialog;
import static com.mirilor.mc.calculator.free.memory.WopCalculatorTest.ok;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mirilor.mc.calculator.free.AppRun;
import com.mirilor.mc.calculator.free.MainStart;
import com.mirilor.mc.calculator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The memory-cell screen opened by the arithmetic calculator's memory button. */
@RunWith(RobolectricTestRunner.class)
public class WopMemoryCellsTest {
    private ActivityController<MainStart> run;
    private MainStart main;
    private Intent request;
    private ActivityController<WopMemoryCells> cells;
    /**
     * The five starting cells as rows() prints them; tests derive other expectations by
     * replacement, e.g. M+ of 7 turns "Memory=0" into "Memory=7".
     */
    private static final String ZEROS = "Memory=0, Memory 1=0, Memory 2=0, Memory 3=0, Memory 4=0";

    /** Starts the calculator, adds the typed keys to the current cell with M+ and opens the cells screen. */
    private WopMemoryCells open(String memoryPlus) {
        run = AppRun.start(0);
        main = run.get();
        // An empty string skips M+, so every cell starts at zero.
        if (!memoryPlus.isEmpty()) {
            WopCalculatorTest.press(main, memoryPlus, R.id.madd);
        }
        return reopen();
    }

    private WopMemoryCells reopen() {
        AppRun.click(main, R.id.wop_m);
        // The intent is kept in request so back() can hand the result to the calculator against
        // the same request.
        request = shadowOf(main).getNextStartedActivity();
        // The calculator is paused and stopped before the cells screen is set up, as when one
        // activity covers another.
        run.pause().stop();
        cells = Robolectric.buildActivity(WopMemoryCells.class, request).setup();
        // Lets posted work settle so the list has rows before a test reads them.
        AppRun.idle(100);
        return cells.get();
    }

    /** Leaves the cells screen: a result set before it finished goes back to the calculator, which starts again. */
    private void back() {
        // Result code and intent are read before destroy, while the activity still holds them.
        int code = shadowOf(cells.get()).getResultCode();
        Intent data = shadowOf(cells.get()).getResultIntent();
        cells.pause().stop().destroy();
        // The result reaches the calculator only when the screen is finishing and set RESULT_OK;
        // otherwise the calculator resumes with no result.
        if (cells.get().isFinishing() && code == Activity.RESULT_OK) {
            shadowOf(main).receiveResult(request, code, data);
        }
        // The calculator restarts and resumes, and the 400 ms idle lets it refresh the memory
        // button label before memory() reads it.
        run.restart().resume();
        AppRun.idle(400);
    }

    private String memory() { return WopCalculatorTest.text(main, R.id.wop_m); }

    private ListView list() { return cells.get().findViewById(R.id.memory_list); }

    /** The rows as shown: "name=value, ...". */
    private String rows() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list().getCount(); i++) {
            // Each row is built afresh from the adapter with no recycled view, so every row
            // counts, not only those laid out on screen.
            View row = list().getAdapter().getView(i, null, list());
            // A separator goes before every row but the first, e.g. two rows give "Memory=7,
            // Memory 1=0".
            out.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.memory_name)).getText())
                    .append('=').append(((TextView) row.findViewById(R.id.memory_result)).getText());
        }
        return out.toString();
    }

    /** Long-presses a row and picks the context item; false when the menu does not offer it. */
    private boolean context(int position, int itemId) {
        // Idling first ensures the list has laid out children for getChildAt.
        AppRun.idle(100);
        list().getChildAt(position).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by id, not position, because the menu leaves some out, such as
            // zeroing a cell already at zero.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                AppRun.idle(0);
                return true;
            }
        }
        // When the item is absent the menu is closed so it does not stay over the list for later
        // steps.
        menu.dismiss();
        return false;
    }

    private Toolbar toolbar() { return cells.get().findViewById(R.id.toolbar); }

    private void option(int itemId) {
        // Runs the toolbar action directly, without opening the overflow menu.
        toolbar().getMenu().performIdentifierAction(itemId, 0);
        AppRun.idle(0);
    }

    private static String title() { return ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString(); }

    private static EditText nameField() { return dialog().findViewById(R.id.memory_name); }

    @Test
    public void memoryButtonListsTheCellsAndTheTappedOneBecomesCurrent() {
        WopMemoryCells screen = open("7");
        assertEquals(ZEROS.replace("Memory=0", "Memory=7"), rows());
        // Tapping the third row, "Memory 2", finishes the screen and makes that cell current.
        list().performItemClick(list().getChildAt(2), 2, 2);
        assertTrue(screen.isFinishing());
        back();
        assertEquals("Memory 2 = 0", memory());
        WopCalculatorTest.press(main, "5", R.id.madd);
        assertEquals("Memory 2 = 5", memory());
        // deleting a cell before the current one keeps that cell current
        reopen();
        // Deleting row 0 moves Memory 2 from index 2 to index 1, yet the calculator must still
        // show Memory 2 with its 5.
        assertTrue(context(0, R.id.delete_cell));
        ok();
        cells.get().onBackPressed();
        back();
        assertEquals("Memory 2 = 5", memory());
    }

    @Test
    public void renameAsksFirstWhenTheNameIsTaken() {
        open("");
        assertTrue(context(1, R.id.replace_name));
        assertEquals("Memory 1", nameField().getText().toString());
        nameField().setText("");
        // An empty name disables OK.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        nameField().setText("Memory");
        ok();
        // "Memory" is already row 0's name, so a confirmation appears and the list stays unchanged
        // until it is accepted.
        assertEquals("This name already exists", title());
        assertTrue(rows().startsWith("Memory=0, Memory 1=0"));
        ok();
        // After the second OK, duplicate names stand side by side.
        assertTrue(rows().startsWith("Memory=0, Memory=0, Memory 2=0"));
        assertTrue(context(2, R.id.replace_name));
        nameField().setText("Tax");
        ok();
        // "Tax" is free, so OK closes the dialog with no confirmation.
        assertFalse(dialog().isShowing());
        assertTrue(rows().startsWith("Memory=0, Memory=0, Tax=0, Memory 3=0"));
    }

    @Test
    public void zeroOneCellAndDeleteOneCell() {
        open("7");
        assertTrue(context(0, R.id.clear_result));
        assertEquals(ZEROS, rows());
        // Once the cell is zero the menu no longer offers zeroing, so context() returns false.
        assertFalse(context(0, R.id.clear_result));
        assertTrue(context(1, R.id.delete_cell));
        assertEquals("Delete Memory 1?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        ok();
        // The remaining cells move up without being renumbered.
        assertEquals("Memory=0, Memory 2=0, Memory 3=0, Memory 4=0", rows());
    }

    @Test
    public void addACellAndAddATakenNameAfterAsking() {
        open("");
        option(R.id.memory_add);
        assertEquals("Memory 5", nameField().getText().toString());
        ok();
        assertTrue(rows().endsWith("Memory 4=0, Memory 5=0"));
        option(R.id.memory_add);
        nameField().setText("Memory");
        ok();
        assertEquals("This name already exists", title());
        ok();
        // A cell added under a taken name is appended at the end.
        assertTrue(rows().endsWith("Memory 5=0, Memory=0"));
    }

    @Test
    public void zeroAllAndDeleteAll() {
        open("7");
        assertTrue(toolbar().getMenu().findItem(R.id.memory_clear).isEnabled());
        option(R.id.memory_clear);
        ok();
        assertEquals(ZEROS, rows());
        option(R.id.memory_all_delete);
        ok();
        assertEquals("Memory=0", rows());
        // The single remaining cell cannot be deleted.
        assertFalse(context(0, R.id.delete_cell));
        back();
        reopen();
        assertFalse(toolbar().getMenu().findItem(R.id.memory_clear).isEnabled());
        assertFalse(toolbar().getMenu().findItem(R.id.memory_all_delete).isEnabled());
        option(R.id.memory_add);
        ok();
        // Opening the overflow lets the toolbar refresh its items, so delete-all shows as enabled
        // once a second cell exists.
        toolbar().showOverflowMenu();
        AppRun.idle(0);
        assertTrue(toolbar().getMenu().findItem(R.id.memory_all_delete).isEnabled());
    }

    @Test
    public void upLeavesAndTheCellsAreSavedAsTheyWere() {
        // Number-format preference 6 is the one under which the value below is displayed as
        // 1.234,5.
        AppRun.prefs().edit().putInt("num_format", 6).commit();
        WopMemoryCells screen = open("1234,5");
        assertTrue(rows().startsWith("Memory=1.234,5, Memory 1=0"));
        assertTrue(context(1, R.id.replace_name));
        nameField().setText("Tax");
        ok();
        // The Up button is the toolbar's ImageButton child; clicking each such child presses it.
        for (int i = 0; i < toolbar().getChildCount(); i++) {
            if (toolbar().getChildAt(i) instanceof ImageButton) {
                toolbar().getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
        back();
        // '.' groups digits here: the stored 1234.5 must not lose its decimal point on saving.
        assertEquals("Memory = 1.234,5", memory());
        reopen();
        assertTrue(rows().startsWith("Memory=1.234,5, Tax=0"));
    }
}
