/*
 * Robolectric tests of MainStart from a clean install: the first launch starts HelpMi, and a later
 * launch after HelpMi has run starts nothing. Drawer items then swap in each calculator fragment
 * and start the help, privacy and settings screens. MainStart is built directly here instead of
 * through AppRun.start, so the preferences that skip help are not written and the first launch
 * does show it.
 */
package com.mirilor.mc.calculator.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mirilor.mc.calculator.free.general.AppSettings;
import com.mirilor.mc.calculator.free.general.HelpMi;
import com.mirilor.mc.calculator.free.general.PrivacyMi;
import com.mirilor.mc.calculator.free.memory.WopCalculatorFragment;
import com.mirilor.mc.calculator.free.rpn.RpnCalculatorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.compound.CompoundInterestFragment;
import app.compound.PercentFragment;
import app.timeconvert.TimeCalculatorFragment;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {


    @Test
    public void helpOpensOnceAfterInstall() {
        // No preferences are set, so this launch starts HelpMi.
        MainStart first = Robolectric.buildActivity(MainStart.class).setup().get();
        Intent help = shadowOf(first).getNextStartedActivity();
        assertEquals(HelpMi.class.getName(), help.getComponent().getClassName());
        // The second launch is checked only after HelpMi has run with the intent it received.
        Robolectric.buildActivity(HelpMi.class, help).setup();

        MainStart second = Robolectric.buildActivity(MainStart.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainStart activity = Robolectric.buildActivity(MainStart.class).setup().get();
        shadowOf(activity).getNextStartedActivity(); // help on the first start
        // With no start_calculator saved, WopCalculatorFragment is shown.
        assertTrue(AppRun.shown(activity) instanceof WopCalculatorFragment);

        // nav_algebraic maps to RpnCalculatorFragment and nav_arithmetic to WopCalculatorFragment.
        AppRun.select(activity, R.id.nav_algebraic);
        assertTrue(AppRun.shown(activity) instanceof RpnCalculatorFragment);
        AppRun.select(activity, R.id.nav_percent);
        assertTrue(AppRun.shown(activity) instanceof PercentFragment);
        AppRun.select(activity, R.id.nav_time);
        assertTrue(AppRun.shown(activity) instanceof TimeCalculatorFragment);
        AppRun.select(activity, R.id.nav_compound);
        assertTrue(AppRun.shown(activity) instanceof CompoundInterestFragment);
        AppRun.select(activity, R.id.nav_arithmetic);
        assertTrue(AppRun.shown(activity) instanceof WopCalculatorFragment);

        AppRun.select(activity, R.id.nav_help);
        // Non-calculator items start their own activity, which is read off the started-intent
        // queue one by one.
        assertEquals(HelpMi.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AppRun.select(activity, R.id.nav_privacy);
        assertEquals(PrivacyMi.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AppRun.select(activity, R.id.nav_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppSettings.class.getName(), settings.getComponent().getClassName());
        // Setting up AppSettings with the received intent checks that it starts without throwing.
        Robolectric.buildActivity(AppSettings.class, settings).setup();
    }
}
