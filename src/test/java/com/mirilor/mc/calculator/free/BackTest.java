/*
 * Robolectric tests of the order in which MainStart handles Back. An open history panel closes
 * first, even with the drawer open. A time converter returns to the time calculator before
 * anything else. Then the keypad hides, then the drawer closes, and last the activity finishes,
 * asking first when exit_app is set. The exit cases set "reklama" to true beforehand and expect
 * exit to reset it to false.
 */
package com.mirilor.mc.calculator.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mirilor.mc.calculator.free.rpn.RpnCalculatorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.timeconvert.TimeCalculatorFragment;
import app.timeconvert.TimeConvertFragment;

/** Back: history panels, then converter, keypad, drawer, and last the exit (with or without dialog). */
@RunWith(RobolectricTestRunner.class)
public class BackTest {

    private static void back(MainStart activity) {
        activity.onBackPressed();
        // Runs whatever Back posted before the next assertion.
        AppRun.idle(0);
    }

    @Test
    public void historyPanelClosesBeforeTheDrawer() {
        // Each calculator's own test closes its panel with Back; here the drawer is open too.
        MainStart rpn = AppRun.start(1).get();
        AppRun.click(rpn, R.id.menu_history);
        RpnCalculatorFragment rpnFragment = (RpnCalculatorFragment) AppRun.shown(rpn);
        assertTrue(rpnFragment.isHistoryShown());
        // The drawer is opened after the panel, so one Back faces both.
        DrawerLayout drawer = DrawerTest.openDrawer(rpn);
        back(rpn);
        assertFalse(rpnFragment.isHistoryShown());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void converterThenKeypadThenDrawerThenExit() {
        MainStart activity = AppRun.start(3).get();
        AppRun.click(activity, R.id.time_convert);
        assertTrue(AppRun.shown(activity) instanceof TimeConvertFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.key_content).getVisibility());
        DrawerTest.openDrawer(activity);
        back(activity); // keypad up and drawer open: the converter goes back to the time calculator first
        assertTrue(AppRun.shown(activity) instanceof TimeCalculatorFragment);

        activity = AppRun.start(4).get(); // compound interest: its keypad is up
        View keypad = activity.findViewById(R.id.key_content);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        DrawerLayout drawer = DrawerTest.openDrawer(activity);
        // Set before exit so the last assertion shows that exit cleared it.
        AppRun.prefs().edit().putBoolean("reklama", true).commit();
        back(activity);
        assertEquals(View.GONE, keypad.getVisibility());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        back(activity);
        // The drawer animates closed, so it is stepped through before the check.
        DrawerTest.settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Closing the drawer does not finish the activity; only the next Back does.
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
        // The default of true in getBoolean makes a missing key fail as well.
        assertFalse(AppRun.prefs().getBoolean("reklama", true));
    }

    @Test
    public void exitAsksFirstWhenExitAppIsOn() {
        AppRun.prefs().edit().putBoolean("exit_app", true).putBoolean("reklama", true).commit();
        MainStart activity = AppRun.start(0).get();
        back(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_ap), shadowOf(dialog).getMessage().toString());
        // Negative dismisses the dialog and keeps the app running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle(0);
        assertFalse(dialog.isShowing() || activity.isFinishing());
        back(activity);
        // The latest dialog is fetched again because the second Back shows a new one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(0);
        assertTrue(activity.isFinishing());
        assertFalse(AppRun.prefs().getBoolean("reklama", true));
    }
}
