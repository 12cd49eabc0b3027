/*
 * Calculator key button whose typeface comes from the shared preferences at construction:
 * font_type picks the Roboto or BigShouldersText family and font_button picks the weight. Because
 * the font is read only in the constructor, a changed setting reaches only buttons created
 * afterwards.
 */
package com.mirilor.mc.calculator.free.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CalculatorButton extends AppCompatButton {

  public CalculatorButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Preferences and assets are not read in the layout editor preview.
    if (!isInEditMode()) {
      applyFont(context);
    }
  }

  void applyFont(Context context) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    int fontType = preferences.getInt("font_type", 0);
    int fontWeight = preferences.getInt("font_button", 1);
    // Position 1 gives Light, 2 gives Thin, and any other value, including 0 or an out-of-range
    // one, gives Regular. font_button defaults to 1, as on the settings screen.
    if (fontType == 0) {
      switch (fontWeight) {
        case 1: {
          setTypeface(Typeface.createFromAsset(context.getAssets(),
              "fonts/Roboto-Light.ttf"));
        }
        break;
        case 2: {
          setTypeface(Typeface.createFromAsset(context.getAssets(),
              "fonts/Roboto-Thin.ttf"));
        }
        break;
        default: {
          setTypeface(Typeface.createFromAsset(context.getAssets(),
              "fonts/Roboto-Regular.ttf"));
        }
        break;
      }
    } else {
      switch (fontWeight) {
        case 1: {
          setTypeface(Typeface.createFromAsset(context.getAssets(),
              "fonts/BigShouldersText-Light.ttf"));
        }
        break;
        case 2: {
          setTypeface(Typeface.createFromAsset(context.getAssets(),
              "fonts/BigShouldersText-Thin.ttf"));
        }
        break;
        default: {
          setTypeface(Typeface.createFromAsset(context.getAssets(),
              "fonts/BigShouldersText-Regular.ttf"));
        }
        break;
      }
    }
    // With no transformation method, labels show exactly as written, without any all-caps
    // transformation from the button style.
    setTransformationMethod(null);
  }
}
