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
    ThemeHelper.applyBrightness(this);
    setContentView(R.layout.text_page);

    Toolbar toolbar = findViewById(R.id.page_toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(R.string.title_privacy);
    }
    TextView text = findViewById(R.id.page_text);
    text.setText(R.string.privacy_text);
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }
}
