/*
 * Spinner that picks its background from the saved theme when it is constructed and forces
 * left-to-right layout.
 */
package com.mirilor.mc.calculator.free.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatSpinner;

import com.mirilor.mc.calculator.free.R;

public class ElMySpinner extends AppCompatSpinner {

  SharedPreferences preferences;

  public ElMySpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!isInEditMode()) {
      applyTheme(context);
    }
  }

  private void applyTheme(Context context) {
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
    int currentTheme = preferences.getInt("themes", 0);
    // Even themes 0 to 10 use the dark spinner background. Any other index, including odd ones and
    // values above 10, uses the default background.
    switch (currentTheme) {
      case 0:
      case 2:
      case 4:
      case 6:
      case 8:
      case 10: {
        setBackgroundResource(R.drawable.app_spinner_dark);
      }
      break;
      default:
        setBackgroundResource(R.drawable.app_spinner);
    }
    // Forced so the spinner keeps left-to-right layout even in right-to-left locales.
    setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
  }
}
