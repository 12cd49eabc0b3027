/*
 * A CalculatorText that passes the context and XML attributes straight through and adds no
 * behaviour of its own.
 */
package com.mirilor.mc.calculator.free.general;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text view of the history and memory rows: the light weight of the "font_type" family, as
 * CalculatorText gives it.
 */
public class LightText extends CalculatorText {

  public LightText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
