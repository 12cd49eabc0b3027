/*
 * Edit field that loads its typeface from the default preferences and keeps long single-line text
 * inside its width. The constructor records the XML text size as the upper bound and applies the
 * font. fitText then runs on every text change and size change. It does nothing until
 * setMinTextSize gives a lower bound and the view has a positive width.
 */
package com.mirilor.mc.calculator.free.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Expression field of the calculators. Its typeface comes from "font_type" (0 selects Roboto, any
 * other value Big Shoulders) and "font" (1 light, 2 thin, anything else regular), read once at
 * construction. Once setMinTextSize has been called, single-line text shrinks to fit the width as
 * it grows, never below that size, and grows back up to the size set in XML.
 */
public class InputEdit extends AppCompatEditText {

  // Both in px; 0 until setMinTextSize is called (fields stay 0 while the super constructor runs).
  private float maxTextSize;
  private float minTextSize;

  public InputEdit(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Read after super so this is the size from XML; fitText always measures at this size, never
    // at a shrunk one.
    maxTextSize = getTextSize();
    // Skipped while the view is shown in the layout editor.
    if (!isInEditMode()) {
      applyFont(context);
    }
  }

  void applyFont(Context context) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    int fontType = preferences.getInt("font_type", 0);
    int fontWeight = preferences.getInt("font", 1);
    String family = fontType == 0 ? "fonts/Roboto-" : "fonts/BigShouldersText-";
    String weight;
    switch (fontWeight) {
      case 1:
        weight = "Light";
        break;
      case 2:
        weight = "Thin";
        break;
      default:
        weight = "Regular";
        break;
    }
    setTypeface(Typeface.createFromAsset(context.getAssets(), family + weight + ".ttf"));
  }

  /** Lower limit in sp for the shrinking text size. */
  public void setMinTextSize(int size) {
    minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
        getResources().getDisplayMetrics());
    fitText();
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
    fitText();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    fitText();
  }

  // Text width grows in proportion to the text size, so the full size is scaled by the share of
  // the width the text would take.
  private void fitText() {
    int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
    if (minTextSize <= 0 || width <= 0) {
      return;
    }
    // A copy of the paint is measured, so the view's own paint keeps its current size.
    TextPaint paint = new TextPaint(getPaint());
    paint.setTextSize(maxTextSize);
    float textWidth = paint.measureText(getText().toString());
    float size = maxTextSize;
    if (textWidth > width) {
      // Example: at 60 px the text would be 450 px wide in a 300 px field, so the size becomes 60
      // × 300 / 450 = 40 px. Had it been 900 px wide, the 20 px result would be raised to the
      // minimum.
      size = Math.max(minTextSize, maxTextSize * width / textWidth);
    }
    // The size is set only when it differs, so an edit that needs no new size triggers no extra
    // layout.
    if (size != getTextSize()) {
      setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
  }
}
