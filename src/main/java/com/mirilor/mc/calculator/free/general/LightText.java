package com.mirilor.mc.calculator.free.general;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view of the history and memory rows, using the light weight of the family chosen by
 * "font_type": 0 gives Roboto, any other value Big Shoulders. It is read only at construction.
 */
public class LightText extends AppCompatTextView {

  public LightText(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!isInEditMode()) {
      applyFont(context);
    }
  }

  void applyFont(Context context) {
    int fontType = PreferenceManager.getDefaultSharedPreferences(context)
        .getInt("font_type", 0);
    if (fontType == 0) {
      setTypeface(Typeface.createFromAsset(context.getAssets(),
          "fonts/Roboto-Light.ttf"));
    } else {
      setTypeface(Typeface.createFromAsset(context.getAssets(),
          "fonts/BigShouldersText-Light.ttf"));
    }
  }
}
