/*
 * An AppCompatEditText with only the constructor that XML inflation uses; it adds no behaviour, so
 * each field works as a plain edit text.
 */
package com.mirilor.mc.calculator.free.general;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Plain edit field of the keypad screens, inflated from XML. KeypadFragment moves between fields
 * by their integer tags.
 */
public class MyEdit extends AppCompatEditText {

  public MyEdit(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
