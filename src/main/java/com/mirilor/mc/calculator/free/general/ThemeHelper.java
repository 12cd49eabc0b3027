/*
 * Static helpers that screens call from onCreate. applyTheme picks a style from the stored index,
 * applyBrightness overrides the window brightness when a value was saved, and restartActivity
 * makes a running screen take up a new theme.
 */
package com.mirilor.mc.calculator.free.general;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.mirilor.mc.calculator.free.R;

/**
 * Applies the theme stored in "themes" (0 to 11) and the saved brightness to an activity, and
 * recreates an activity after the theme changed. The themes come in pairs of one colour scheme: even indices are dark, odd ones light.
 */
public final class ThemeHelper {

  /** Styles by theme index; ThemePager shows one page per entry. */
  static final int[] STYLES = {
      R.style.AppTheme0, R.style.AppTheme1, R.style.AppTheme2, R.style.AppTheme3,
      R.style.AppTheme4, R.style.AppTheme5, R.style.AppTheme6, R.style.AppTheme7,
      R.style.AppTheme8, R.style.AppTheme9, R.style.AppTheme10, R.style.AppTheme11
  };

  /** Must run before super.onCreate, so the first inflation already uses the theme. */
  public static void applyTheme(Activity activity) {
    // The stored value indexes STYLES directly, so it has to lie in 0 to 11; 0 is used when
    // nothing is stored.
    int theme = PreferenceManager.getDefaultSharedPreferences(activity).getInt("themes", 0);
    activity.setTheme(STYLES[theme]);
  }

  /** Gives this window the brightness saved by MainStart's drawer slider ("briginnes", 0 to 255), if any. */
  public static void applyBrightness(Activity activity) {
    // -1 stands for no saved value and leaves the window at the system brightness; a saved 128
    // gives 128 / 255 ≈ 0.50.
    int brightness = PreferenceManager.getDefaultSharedPreferences(activity).getInt("briginnes", -1);
    if (brightness >= 0) {
      WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
      lp.screenBrightness = brightness / 255f;
      activity.getWindow().setAttributes(lp);
    }
  }

  /** Recreates only this activity; its onCreate then applies the newly stored theme. */
  public static void restartActivity(Activity activity) {
    activity.recreate();
  }
}
