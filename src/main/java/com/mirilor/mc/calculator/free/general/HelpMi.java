/*
 * Activity that shows the help text page and, each time it opens, records the installed
 * versionCode in the default preferences.
 */
package com.mirilor.mc.calculator.free.general;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.mirilor.mc.calculator.free.R;

/**
 * Help screen: what each calculator and setting does. It stores the installed versionCode as
 * "last_version_code", so MainStart opens it by itself only once per version.
 */
public class HelpMi extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so the page that showTextPage inflates already uses
    // it.
    ThemeHelper.applyTheme(this);
    super.onCreate(savedInstanceState);
    PrivacyMi.showTextPage(this, R.string.title_help, R.string.help_text);

    // If the package lookup fails, nothing is stored and the previous last_version_code stays.
    try {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      PreferenceManager.getDefaultSharedPreferences(this).edit()
          .putLong("last_version_code", packageInfo.versionCode).apply();
    } catch (PackageManager.NameNotFoundException ignored) { }
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }
}
