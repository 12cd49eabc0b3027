/*
 * Activity that shows the privacy text through the shared showTextPage helper and closes when the
 * toolbar's up arrow is pressed.
 */
package com.mirilor.mc.calculator.free.general;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mirilor.mc.calculator.free.R;

/**
 * Privacy screen: a plain statement of what the app stores and sends.
 */
public class PrivacyMi extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ThemeHelper.applyTheme(this);
    super.onCreate(savedInstanceState);
    showTextPage(this, R.string.title_privacy, R.string.privacy_text);
  }

  /** Shows a page of text (R.layout.text_page) under a toolbar with this title; HelpMi uses it too. */
  static void showTextPage(AppCompatActivity activity, int title, int text) {
    // The window brightness is set before the layout goes in; the caller must already have applied
    // the theme before super.onCreate.
    ThemeHelper.applyBrightness(activity);
    activity.setContentView(R.layout.text_page);

    Toolbar toolbar = activity.findViewById(R.id.page_toolbar);
    // The toolbar must become the action bar first; otherwise getSupportActionBar has nothing to
    // put the up arrow and title on.
    activity.setSupportActionBar(toolbar);
    if (activity.getSupportActionBar() != null) {
      activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      activity.getSupportActionBar().setTitle(title);
    }
    TextView textView = activity.findViewById(R.id.page_text);
    textView.setText(text);
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }
}
