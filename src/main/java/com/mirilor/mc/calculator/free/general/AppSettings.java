/*
 * Shows the calculator's settings screen. It loads every control from the default shared
 * preferences in onStart and writes each one back in onPause, so any pause of the screen saves the
 * current choices. Spinner choices are stored as item positions, switches as booleans and the
 * sample-sound volume as a float from 0 to 1. Picking a theme goes through a ThemePager result
 * that stores the theme, restarts this screen and leaves a "change" flag in preferences. On back
 * or up navigation, that flag or a changed font choice relaunches the whole app; otherwise the
 * screen just finishes.
 */
package com.mirilor.mc.calculator.free.general;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mirilor.mc.calculator.free.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.ui.BannerAds;
import app.ui.SpinnerTextAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class AppSettings extends AppCompatActivity
    implements SeekBar.OnSeekBarChangeListener {

  /**
   * Font positions read from preferences in onStart. finishOrRestart compares them with font and
   * fontButton, which the spinner listeners update, to decide whether the app must be relaunched.
   */
  private int initialFont = 0;
  private int font = 0;
  private int initialFontButton = 0;
  private int fontButton = 0;
  /**
   * Theme index loaded in onStart. onThemeSelected compares a newly picked theme against it, so it
   * still holds the previous value when a ThemePager result arrives.
   */
  private int theme = 0;
  /**
   * Playback volume from 0 to 1, taken from the seek bar as progress / 100; for example, progress
   * 40 gives 0.4. It is saved under sound_val.
   */
  private float soundVolume = 0.4f;
  private LinearLayout soundLayout;
  private SoundPool soundPool;
  private int soundId;
  private ElMySpinner decimalSpinner, formatSpinner, fontTypeSpinner, fontSpinner, fontButtonSpinner,
      powSpinner, percentSpinner, pastePositionSpinner, timeLogicSpinner;
  private Switch contextMenuSwitch, timeMinusSwitch, highColorSwitch, vibroSwitch, autoMultSwitch,
      soundSwitch, exitAppSwitch, hideMemorySwitch, hideAdvSwitch, editExpressionSwitch, keepDeviceSwitch;
  /**
   * Every lifecycle method checks it for null before pausing, resuming or destroying the banner.
   */
  AdView adView;

  private SharedPreferences preferences;
  /**
   * One editor is shared by every write in this activity, and puts stay pending until commit or
   * apply runs on it.
   */
  private SharedPreferences.Editor preferencesEditor;
  private SeekBar soundSeekBar;

  /**
   * Ties the paste-position spinner to the expression-edit switch. Checked enables the spinner;
   * unchecked disables it and resets it to position 0, so the saved paste_position is 0 whenever
   * editing is off.
   */
  public CompoundButton.OnCheckedChangeListener pastePositionToggleListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.isChecked()) {
                pastePositionSpinner.setEnabled(true);
            } else {
                pastePositionSpinner.setEnabled(false);
                pastePositionSpinner.setSelection(0);
            }
        }
    };

  /**
   * Runs after a theme has been stored. Only a different theme sets the change flag and restarts
   * this activity, and commit writes the flag synchronously before the restart so the recreated
   * screen and finishOrRestart still see it.
   */
  private void onThemeSelected(final int number) {
    if (number != theme) {
      preferencesEditor.putBoolean("change", true);
      preferencesEditor.commit();

      ThemeHelper.restartActivity(AppSettings.this);
    }
  }

  /**
   * Shared exit path for back and up navigation. A font position that differs from its onStart
   * value, or a pending theme change, clears the flag and relaunches the app; otherwise this
   * screen just finishes. Clearing the flag first stops the next visit from relaunching again.
   */
  private void finishOrRestart() {
    if (initialFont != font || initialFontButton != fontButton ||
        preferences.getBoolean("change", false)) {
      preferencesEditor.putBoolean("change", false);
      preferencesEditor.commit();
      restartApp();
    } else {
      this.finish();
    }
  }

  /**
   * Returns the system brightness setting, expected in 0..255. If the setting is not found, it
   * logs the exception and falls back to 200.
   */
  private int readScreenBrightness() {
    int result = 200;
    ContentResolver cResolver = getContentResolver();
    try {
      result = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
    }
    return result;
  }

  // Relaunches the app from its launcher activity so font changes take effect
  private void restartApp() {
    Intent intent = getBaseContext().getPackageManager()
        .getLaunchIntentForPackage(getBaseContext().getPackageName());
    if (intent != null) {
      // If the launcher activity is already in the task, CLEAR_TOP removes the activities above
      // it, including this screen, rather than stacking a new copy.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    startActivity(intent);
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  /**
   * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
   * density 2.625 gives 411 dp, since the cast truncates.
   */
  protected AdSize createAdSize() {
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float widthPixels = outMetrics.widthPixels;
    float density = outMetrics.density;

    int adWidth = (int) (widthPixels / density);

    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
  }

  /**
   * Takes brightness as a 0..1 fraction and applies it to this window only, not to the system
   * setting.
   */
  void setWindowBrightness(float brightness) {
    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    layoutParams.screenBrightness = brightness;
    getWindow().setAttributes(layoutParams);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      // Request code 1 is the theme picker started from the select-theme button. The chosen index
      // comes back in the number extra, defaulting to 0, and is stored under themes before
      // onThemeSelected compares it with the old theme.
      if (requestCode == 1) {
        int result = data.getIntExtra("number", 0);
        preferencesEditor.putInt("themes", result);
        preferencesEditor.apply();
        onThemeSelected(result);
      }
    }
  }

  @Override
  public void onBackPressed() {
    finishOrRestart();
  }

  @SuppressLint("CommitPrefEdits")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate and setContentView so the inflated layout uses
    // it.
    ThemeHelper.applyTheme(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings);

    adView = BannerAds.createBannerWithSize(this, findViewById(R.id.layout_admob), createAdSize());

    Toolbar toolbar = findViewById(R.id.settings_toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(getResources().getString(R.string.app_preferences));
    }
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // The editor is created once here and reused by every write; the CommitPrefEdits suppression
    // covers it not being committed in this method.
    preferencesEditor = preferences.edit();
    AudioAttributes audioAttrib = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
    soundPool = new SoundPool.Builder()
        .setAudioAttributes(audioAttrib).build();
    soundId = soundPool.load(this, R.raw.key, 2);
    contextMenuSwitch = findViewById(R.id.pr_context_menu);
    highColorSwitch = findViewById(R.id.high_color);
    autoMultSwitch = findViewById(R.id.rpn_auto_mult);
    soundSwitch = findViewById(R.id.pr_sound);
    // Shows the volume controls only while sound is on. soundLayout is assigned further down,
    // which works because this listener only runs when the switch changes later.
    soundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        soundLayout.setVisibility(View.VISIBLE);
      } else {
        soundLayout.setVisibility(View.GONE);
      }
    });

    Button selectTheme = findViewById(R.id.sel_theme);
    // Opens ThemePager with the current theme and request code 1, which onActivityResult matches.
    selectTheme.setOnClickListener(v -> {
      Intent intent = new Intent(AppSettings.this, ThemePager.class);
      intent.putExtra("number", theme);
      startActivityForResult(intent, 1);
      overridePendingTransition(
          android.R.anim.fade_in, android.R.anim.fade_out);
    });

    vibroSwitch = findViewById(R.id.pr_vibro);
    hideMemorySwitch = findViewById(R.id.pr_hide_memory);
    hideAdvSwitch = findViewById(R.id.pr_hide_adv);
    soundLayout = findViewById(R.id.ll_sound);
    ImageButton playButton = findViewById(R.id.play_button);
    // Reads the seek bar at click time so the sample plays at the current position, at rate 1.5
    // with no loop.
    playButton.setOnClickListener(v -> {
      soundVolume = soundSeekBar.getProgress() / 100f;
      soundPool.play(soundId, soundVolume, soundVolume, 0, 0, 1.5f);
    });
    soundSeekBar = findViewById(R.id.seekBar);
    // This activity is the seek bar listener; of its callbacks, only onStopTrackingTouch updates
    // soundVolume.
    soundSeekBar.setOnSeekBarChangeListener(this);
    exitAppSwitch = findViewById(R.id.exit_app);

    editExpressionSwitch = findViewById(R.id.rpn_edit_expression);
    // onStart also sets the spinner state directly, because setChecked does not call this listener
    // when the state stays the same.
    editExpressionSwitch.setOnCheckedChangeListener(pastePositionToggleListener);

    keepDeviceSwitch = findViewById(R.id.pr_keep_device);

    timeMinusSwitch = findViewById(R.id.time_minus);

    // Each spinner is filled from a string array and its saved value is the selected position, so
    // reordering an array changes what stored settings mean.
    List<String> countDecimal = new ArrayList<>();
    for (int i = 0; i < getResources().getStringArray(R.array.count_decimal).length; i++) {
      countDecimal.add(getResources().getStringArray(R.array.count_decimal)[i]);
    }
    ArrayAdapter<String> decimalAdapter = new SpinnerTextAdapter(this, countDecimal);
    decimalAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    decimalSpinner = findViewById(R.id.pr_decimal);
    decimalSpinner.setAdapter(decimalAdapter);

    List<String> numberFormat = new ArrayList<>();
    for (int i = 0; i < getResources().getStringArray(R.array.format_value).length; i++) {
      numberFormat.add(getResources().getStringArray(R.array.format_value)[i]);
    }
    ArrayAdapter<String> formatAdapter = new SpinnerTextAdapter(this, numberFormat);
    formatAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    formatSpinner = findViewById(R.id.pr_format);
    formatSpinner.setAdapter(formatAdapter);

    List<String> fontType = new ArrayList<>();
    for (int i = 0; i < getResources().getStringArray(R.array.font_type).length; i++) {
      fontType.add(getResources().getStringArray(R.array.font_type)[i]);
    }
    ArrayAdapter<String> fontTypeAdapter = new SpinnerTextAdapter(this, fontType);
    fontTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    fontTypeSpinner = findViewById(R.id.type_font);
    fontTypeSpinner.setAdapter(fontTypeAdapter);
    // Empty listener: font type is only read in onPause, so changing it does not trigger the app
    // relaunch on exit.
    fontTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    List<String> fontSelect = new ArrayList<>();
    for (int i = 0; i < getResources().getStringArray(R.array.font_select).length; i++) {
      fontSelect.add(getResources().getStringArray(R.array.font_select)[i]);
    }
    // One adapter serves both the button-font and display-font spinners, so both offer the same
    // font_select entries and positions.
    ArrayAdapter<String> fontAdapter = new SpinnerTextAdapter(this, fontSelect);
    fontAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

    fontButtonSpinner = findViewById(R.id.pr_font_button);
    fontButtonSpinner.setAdapter(fontAdapter);
    fontButtonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        fontButton = position;
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
    fontSpinner = findViewById(R.id.pr_font);
    fontSpinner.setAdapter(fontAdapter);
    fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        font = position;
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    List<String> power = new ArrayList<>();
    for (int i = 0; i < getResources().getStringArray(R.array.pow_select).length; i++) {
      power.add(getResources().getStringArray(R.array.pow_select)[i]);
    }
    ArrayAdapter<String> powerAdapter = new SpinnerTextAdapter(this, power);
    powerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

    powSpinner = findViewById(R.id.rpn_sel_pow);
    powSpinner.setAdapter(powerAdapter);

    List<String> percent = new ArrayList<>();
    for (int i = 0; i < getResources().getStringArray(R.array.percent_calc).length; i++) {
      percent.add(getResources().getStringArray(R.array.percent_calc)[i]);
    }
    ArrayAdapter<String> percentAdapter = new SpinnerTextAdapter(this, percent);
    percentAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

    percentSpinner = findViewById(R.id.rpn_calc_percent);
    percentSpinner.setAdapter(percentAdapter);

    List<String> pastePosition = new ArrayList<>();
    for (int i = 0; i < getResources().getStringArray(R.array.paste_position).length; i++) {
      pastePosition.add(getResources().getStringArray(R.array.paste_position)[i]);
    }
    ArrayAdapter<String> pastePositionAdapter = new SpinnerTextAdapter(this, pastePosition);
    pastePositionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

    pastePositionSpinner = findViewById(R.id.rpn_paste_position);
    pastePositionSpinner.setAdapter(pastePositionAdapter);

    List<String> timeLogic = new ArrayList<>();
    for (int i = 0; i < getResources().getStringArray(R.array.time_logic).length; i++) {
      timeLogic.add(getResources().getStringArray(R.array.time_logic)[i]);
    }
    ArrayAdapter<String> timeLogicAdapter = new SpinnerTextAdapter(this, timeLogic);
    timeLogicAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

    timeLogicSpinner = findViewById(R.id.time_logic);
    timeLogicSpinner.setAdapter(timeLogicAdapter);
  }

  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.removeAllViews();
      adView.destroy();
    }
    // Frees the sound pool loaded in onCreate.
    soundPool.release();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Every control is saved on each pause, not only on exit, and commit finishes the write before
    // onPause returns.
    preferencesEditor.putInt("num_format", formatSpinner.getSelectedItemPosition());
    preferencesEditor.putInt("dec_places", decimalSpinner.getSelectedItemPosition());
    preferencesEditor.putInt("font_type", fontTypeSpinner.getSelectedItemPosition());
    preferencesEditor.putInt("font", fontSpinner.getSelectedItemPosition());
    preferencesEditor.putInt("font_button", fontButtonSpinner.getSelectedItemPosition());
    preferencesEditor.putInt("sel_pow", powSpinner.getSelectedItemPosition());
    preferencesEditor.putInt("calc_percent", percentSpinner.getSelectedItemPosition());
    preferencesEditor.putInt("paste_position", pastePositionSpinner.getSelectedItemPosition());
    preferencesEditor.putInt("time_logic", timeLogicSpinner.getSelectedItemPosition());
    preferencesEditor.putBoolean("cont_menu", contextMenuSwitch.isChecked());
    preferencesEditor.putBoolean("view_color", highColorSwitch.isChecked());
    preferencesEditor.putBoolean("auto_mult", autoMultSwitch.isChecked());
    preferencesEditor.putBoolean("sound", soundSwitch.isChecked());
    preferencesEditor.putBoolean("vibro", vibroSwitch.isChecked());
    preferencesEditor.putBoolean("hide_adv", hideAdvSwitch.isChecked());
    preferencesEditor.putBoolean("hide_memory", hideMemorySwitch.isChecked());
    preferencesEditor.putBoolean("exit_app", exitAppSwitch.isChecked());
    preferencesEditor.putBoolean("edit_exp", editExpressionSwitch.isChecked());
    preferencesEditor.putBoolean("time_minus", timeMinusSwitch.isChecked());
    // Saves the last volume taken from the seek bar release or the play button, not the seek bar's
    // live position.
    preferencesEditor.putFloat("sound_val", soundVolume);
    preferencesEditor.putBoolean("keep_device", keepDeviceSwitch.isChecked());
    preferencesEditor.commit();
    if (adView != null) {
      adView.pause();
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  }

  @Override
  public void onResume() {
    super.onResume();
    if (adView != null) {
      adView.resume();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Keep-screen-on follows the saved setting and is applied to this window on every start.
    if (preferences.getBoolean("keep_device", false)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // briginnes holds 0..255 and falls back to the system brightness; for example, 200 gives 200 /
    // 255 ≈ 0.78 as window brightness.
    float brightness = preferences.getInt("briginnes", readScreenBrightness()) / 255f;
    setWindowBrightness(brightness);
    decimalSpinner.setSelection(preferences.getInt("dec_places", 0));
    powSpinner.setSelection(preferences.getInt("sel_pow", 0));
    formatSpinner.setSelection(preferences.getInt("num_format", 0));
    percentSpinner.setSelection(preferences.getInt("calc_percent", 0));
    // Defaults differ per key: time_logic, font and font_button default to position 1, and
    // auto_mult and hide_adv default to true.
    timeLogicSpinner.setSelection(preferences.getInt("time_logic", 1));
    theme = preferences.getInt("themes", 0);
    contextMenuSwitch.setChecked(preferences.getBoolean("cont_menu", false));
    exitAppSwitch.setChecked(preferences.getBoolean("exit_app", false));
    keepDeviceSwitch.setChecked(preferences.getBoolean("keep_device", false));
    fontTypeSpinner.setSelection(preferences.getInt("font_type", 0));
    // The starting font positions are kept so finishOrRestart can tell whether they changed during
    // this visit.
    initialFont = preferences.getInt("font", 1);
    fontSpinner.setSelection(initialFont);
    initialFontButton = preferences.getInt("font_button", 1);
    fontButtonSpinner.setSelection(initialFontButton);
    highColorSwitch.setChecked(preferences.getBoolean("view_color", false));
    autoMultSwitch.setChecked(preferences.getBoolean("auto_mult", true));
    timeMinusSwitch.setChecked(preferences.getBoolean("time_minus", false));
    boolean soundOn = preferences.getBoolean("sound", false);
    soundSwitch.setChecked(soundOn);
    // Visibility is set directly as well, since setChecked does not call the listener when the
    // state is unchanged.
    if (soundOn) {
      soundLayout.setVisibility(View.VISIBLE);
    } else {
      soundLayout.setVisibility(View.GONE);
    }
    soundVolume = preferences.getFloat("sound_val", 0.4f);
    // Converts volume from 0..1 back to 0..100 progress; for example, 0.4 gives 40, and the cast
    // truncates.
    soundSeekBar.setProgress((int) (soundVolume * 100f));
    vibroSwitch.setChecked(preferences.getBoolean("vibro", false));
    hideAdvSwitch.setChecked(preferences.getBoolean("hide_adv", true));
    editExpressionSwitch.setChecked(preferences.getBoolean("edit_exp", false));
    // Mirrors pastePositionToggleListener; the saved paste position is restored only while
    // expression editing is on.
    if (editExpressionSwitch.isChecked()) {
      pastePositionSpinner.setEnabled(true);
      pastePositionSpinner.setSelection(preferences.getInt("paste_position", 0));
    } else {
      pastePositionSpinner.setEnabled(false);
      pastePositionSpinner.setSelection(0);
    }
    hideMemorySwitch.setChecked(preferences.getBoolean("hide_memory", false));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // Volume is taken when the drag ends, as progress / 100.
    soundVolume = seekBar.getProgress() / 100f;
  }
}
