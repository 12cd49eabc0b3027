/*
 * Hosts one of five calculator fragments in a single container and switches between them from a
 * navigation drawer, tracking the chosen one in selectedMenu. onCreate loads preferences, may open
 * the help screen, starts the ad SDK, loads an interstitial when "reklama" is false and builds the
 * drawer. onStart then shows a fresh fragment for selectedMenu and applies the saved brightness
 * and keep-screen-on setting. Drawer taps wait 300 ms and then go through selectMenuItem, which
 * swaps the fragment or opens another screen, often after an ad. Back presses close open panels,
 * the keypad and the drawer before exiting, and the theme button flips a paired theme value and
 * relaunches the app.
 */
package com.mirilor.mc.calculator.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mirilor.mc.calculator.free.general.AppSettings;
import com.mirilor.mc.calculator.free.general.HelpMi;
import com.mirilor.mc.calculator.free.general.PrivacyMi;
import com.mirilor.mc.calculator.free.general.ThemeHelper;
import com.mirilor.mc.calculator.free.rpn.RpnCalculatorFragment;
import com.mirilor.mc.calculator.free.memory.WopCalculatorFragment;
import com.google.android.material.navigation.NavigationView;

import app.compound.CompoundInterestFragment;
import app.compound.PercentFragment;
import app.timeconvert.TimeCalculatorFragment;
import app.timeconvert.TimeConvertFragment;
import app.ui.InterstitialAds;

public class MainStart extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in setupDrawer, so OpenMenu and onNavigationItemSelected only work after onCreate
     * has run.
     */
    DrawerLayout drawerLayout;
    /**
     * Set in onCreate before setupDrawer; onStart, the drawer callbacks, back handling and theme
     * switching all read it.
     */
    private SharedPreferences prefs;
    /**
     * Looked up again each time the drawer opens; it stays null until the first open.
     */
    private SeekBar brightnessBar;
    /**
     * Kept so onDestroy can close a dialog that is still showing.
     */
    private Dialog exitDialog = null;
    /**
     * Holds 0–4. The same index picks the fragment in selectMenuItem and onStart, the title from
     * menu_array and the checked drawer item in setupDrawer. It starts from "start_calculator" in
     * onCreate.
     */
    private int selectedMenu = 0; // Трекинг активного режима

    /**
     * Only reached from onBackPressed when "exit_app" is true. OK exits through disableAdsAndExit,
     * and No just dismisses the dialog.
     */
    private void showExitDialog() {
        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.exit_ap)
                .setPositiveButton(R.string.calc_ok, this::onExitConfirmed)
                .setNegativeButton(R.string.calc_no, MainStart::dismissDialog)
                .create();
        exitDialog.show();
    }

    /**
     * Returns the system brightness setting, used as the fallback whenever "briginnes" has never
     * been saved. If the setting cannot be found, 200 is used instead.
     */
    private int readScreenBrightness() {
        ContentResolver cResolver = getContentResolver();
        int curBrightnessValue;
        try {
            curBrightnessValue = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            curBrightnessValue = 200;
        }
        return curBrightnessValue;
    }
    private void onExitConfirmed(DialogInterface dialog, int which) {
        disableAdsAndExit();
    }
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    /**
     * Empty callback: the initialization status is ignored and nothing waits for it.
     */
    private static void onAdsInitialized(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {}

    @SuppressLint("NonConstantResourceId")
    private void selectMenuItem(int itemId) {
        switch (itemId) {
            case R.id.nav_arithmetic:
                if (selectedMenu == 0) return;
                selectedMenu = 0;
                // An ad is shown only if one has finished loading. Privacy, rate and contact never
                // show an ad.
                if (InterstitialAds.isLoaded()) InterstitialAds.showAd(MainStart.this);
                showFragment(new WopCalculatorFragment());
                if (getSupportActionBar() != null) getSupportActionBar().setTitle(getResources().getStringArray(R.array.menu_array)[selectedMenu]);
                break;
            case R.id.nav_algebraic:
                if (selectedMenu == 1) return;
                selectedMenu = 1;
                if (InterstitialAds.isLoaded()) InterstitialAds.showAd(MainStart.this);
                showFragment(new RpnCalculatorFragment());
                if (getSupportActionBar() != null) getSupportActionBar().setTitle(getResources().getStringArray(R.array.menu_array)[selectedMenu]);
                break;
            case R.id.nav_percent:
                if (selectedMenu == 2) return;
                selectedMenu = 2;
                if (InterstitialAds.isLoaded()) InterstitialAds.showAd(MainStart.this);
                showFragment(new PercentFragment());
                if (getSupportActionBar() != null) getSupportActionBar().setTitle(getResources().getStringArray(R.array.menu_array)[selectedMenu]);
                break;
            case R.id.nav_time:
                if (selectedMenu == 3) return;
                selectedMenu = 3;
                if (InterstitialAds.isLoaded()) InterstitialAds.showAd(MainStart.this);
                showFragment(new TimeCalculatorFragment());
                if (getSupportActionBar() != null) getSupportActionBar().setTitle(getResources().getStringArray(R.array.menu_array)[selectedMenu]);
                break;
            case R.id.nav_compound:
                if (selectedMenu == 4) return;
                selectedMenu = 4;
                if (InterstitialAds.isLoaded()) InterstitialAds.showAd(MainStart.this);
                showFragment(new CompoundInterestFragment());
                if (getSupportActionBar() != null) getSupportActionBar().setTitle(getResources().getStringArray(R.array.menu_array)[selectedMenu]);
                break;
            // Help, privacy and settings open separate activities without changing selectedMenu.
            // When the user returns, onStart rebuilds the current calculator.
            case R.id.nav_help:
                if (InterstitialAds.isLoaded()) InterstitialAds.showAd(MainStart.this);
                Intent helpIntent = new Intent(this, HelpMi.class);
                startActivity(helpIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.nav_privacy:
                Intent intent = new Intent(this, PrivacyMi.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.nav_settings:
                if (InterstitialAds.isLoaded()) InterstitialAds.showAd(MainStart.this);
                Intent settingsIntent = new Intent(this, AppSettings.class);
                startActivity(settingsIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.nav_rate:
                String appId = this.getPackageName();
                Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
                // If no app can open the market link, the exception is swallowed and the tap does
                // nothing.
                try { startActivity(storeIntent); } catch (ActivityNotFoundException e) { }
                break;
            case R.id.nav_contact:
                // Like the rate link, the tap does nothing when no mail app can take it.
                try { startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:developer@mail.example"))); } catch (ActivityNotFoundException e) { }
                break;
        }
    }
    private void restartApp() {
        // Starts the package's launch intent with CLEAR_TOP, so any activities above that one in
        // the task are cleared. Used after a theme change so the new theme is applied when
        // onCreate runs again.
        Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        // No toolbar is passed. Only syncState is used; the drawer is opened through OpenMenu or
        // by swiping.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, null,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            // While a finger is down or moving on the brightness bar, the drawer is locked open
            // and told not to intercept touches, so a sideways drag moves the bar instead of
            // closing the drawer. Any other action, such as up or cancel, unlocks it again. It
            // returns false so the seek bar still handles the touch itself.
            private boolean handleDrawerTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    drawerLayout.requestDisallowInterceptTouchEvent(true);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                } else {
                    drawerLayout.requestDisallowInterceptTouchEvent(false);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                return false;
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onDrawerOpened(View drawerView) {
                // The listeners are set again on every open and replace the previous ones.
                brightnessBar = drawerView.findViewById(R.id.seekBarBriginnes);
                if (brightnessBar != null) {
                    // Starts at the saved "briginnes" value, or at the current system brightness
                    // if none is saved.
                    brightnessBar.setProgress(prefs.getInt("briginnes", readScreenBrightness()));
                    brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Turns the progress into the 0–1 fraction the window expects; for
                            // example, 128 / 255.0 gives about 0.502.
                            setScreenBrightness(progress / 255.0f);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Written only when the drag ends, so one drag stores one value.
                            // onStart reads it back to reapply the brightness.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("briginnes", seekBar.getProgress());
                            editor.apply();
                        }
                    });
                    brightnessBar.setOnTouchListener((v, event) -> handleDrawerTouch(v, event));
                }

                ImageView button_mode_dn = drawerView.findViewById(R.id.theme_view);
                if (button_mode_dn != null) {
                    // Only the exact values 0, 2, 4, 6, 8 and 10 count as dark. Any other stored
                    // value, including 12 or a negative number, gets the sunny icon.
                    int mode = prefs.getInt("themes", 0);
                    // Even modes show the bright icon, odd modes the sunny one
                    boolean isDark = (mode == 0) || (mode == 2) || (mode == 4) || (mode == 6) || (mode == 8) || (mode == 10);
                    button_mode_dn.setImageResource(isDark ? R.drawable.ic_bright_24px : R.drawable.ic_sunny_24px);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {}

            @Override
            public void onDrawerStateChanged(int newState) {}
        });

        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Uses selectedMenu as a position in the drawer menu, so the first five menu items must
        // follow the same 0–4 order as selectMenuItem.
        navigationView.getMenu().getItem(selectedMenu).setChecked(true);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Takes a View so it can serve as a click handler. It requires setupDrawer to have run first.
     */
    public void OpenMenu(View view) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * replace leaves only one fragment in the container. Nothing is added to the back stack, so
     * onBackPressed handles going back by hand.
     */
    void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.calculator_fragment, fragment);
        fragmentTransaction.commit();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        final int menuItemId = item.getItemId();
        // The 300 ms delay lets the drawer start closing before the fragment swap or the ad. The
        // item id is copied into a final local for the lambda.
        new Handler().postDelayed(() -> MainStart.this.selectMenuItem(menuItemId), 300);
        drawerLayout.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as the selected one in the NavigationView.
        return true;
    }

    /**
     * Stores "reklama" as false, the value onCreate treats as "load an interstitial", and then
     * closes the activity.
     */
    public void disableAdsAndExit() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("reklama", false);
        editor.apply();
        finish();
    }
    /**
     * Changes only this window's brightness, given as a 0–1 fraction, and leaves the system
     * setting alone. Each call also adds FLAG_BLUR_BEHIND.
     */
    void setScreenBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    // Handle Back: fragment panels → keypad → drawer → exit
    @Override
    public void onBackPressed() {
        // Each fragment type with a history panel is checked in turn. The first open panel found
        // is closed and the back press is consumed.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.calculator_fragment);

        if (currentFragment instanceof RpnCalculatorFragment) {
            RpnCalculatorFragment frag = (RpnCalculatorFragment) currentFragment;
            if (frag.isHistoryShown()) {
                frag.closeHistory();
                return;
            }
        }

        if (currentFragment instanceof WopCalculatorFragment) {
            WopCalculatorFragment frag = (WopCalculatorFragment) currentFragment;
            if (frag.isHistoryExpanded()) {
                frag.hideHistoryPanel();
                return;
            }
        }

        if (currentFragment instanceof TimeCalculatorFragment) {
            TimeCalculatorFragment frag = (TimeCalculatorFragment) currentFragment;
            if (frag.isHistoryOpen()) {
                frag.collapseHistoryPanel();
                return;
            }
        }

        // Going back from the time converter always returns to a new time calculator. selectedMenu
        // is left unchanged.
        if (currentFragment instanceof TimeConvertFragment) {
            showFragment(new TimeCalculatorFragment());
            return;
        }

        // The keypad is looked up across the whole activity, so this applies to whichever fragment
        // contains key_content.
        FrameLayout keypad = findViewById(R.id.key_content);
        if (keypad != null && keypad.getVisibility() == View.VISIBLE) {
            keypad.setVisibility(View.GONE);
            return;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        // With "exit_app" unset, the app exits without asking.
        if (prefs.getBoolean("exit_app", false)) {
            showExitDialog();
        } else {
            disableAdsAndExit();
        }
    }

    public void onClickShowSite(View v) {
        // Opens the store page of a different, fixed package id. Any exception from startActivity
        // is ignored.
        final String appId = "com.mirilor.mc.calculator.pro";
        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
        try {
            startActivity(storeIntent);
        } catch (Exception ignored) { }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so the chosen theme is in place before the
        // layout is inflated.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        // Keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // The int versionCode is widened to long for the comparison. Because the stored value
            // defaults to 0, a device with no saved code sees the help screen.
            final long currentCode = packageInfo.versionCode;
            final long lastCode = prefs.getLong("last_version_code", 0);
            if (currentCode != lastCode) startActivity(new Intent(this, HelpMi.class));
        } catch (PackageManager.NameNotFoundException exc) { /* Absolutely no actions! */ }

        com.google.android.gms.ads.MobileAds.initialize(this, MainStart::onAdsInitialized);

        // Sets ad audio to 5% volume.
        com.google.android.gms.ads.MobileAds.setAppVolume(0.05f);

        if (!prefs.getBoolean("reklama", false)) {
            InterstitialAds.loadAd(this);
        }
        // Must be read before setupDrawer, which checks the menu item at this index.
        selectedMenu = prefs.getInt("start_calculator", 0);

        setupDrawer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a still-open exit dialog as the activity is destroyed.
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.cancel();
            exitDialog.dismiss();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Closes the drawer on pause so it is shut when the user comes back.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a change made in settings takes effect when the user returns.
        boolean keepDevice = prefs.getBoolean("keep_device", false);
        if (keepDevice) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Restore last selected calculator mode
        // Each time the activity becomes visible, a fresh instance of the selected calculator is
        // shown, for example after returning from help or settings. A value outside 0–4 leaves the
        // container as it is.
        switch (selectedMenu) {
            case 0: showFragment(new WopCalculatorFragment()); break;
            case 1: showFragment(new RpnCalculatorFragment()); break;
            case 2: showFragment(new PercentFragment()); break;
            case 3: showFragment(new TimeCalculatorFragment()); break;
            case 4: showFragment(new CompoundInterestFragment()); break;
        }
        // The cast makes the division use floats; integer division would give 0 for any value
        // below 255. For example, a saved 200 gives about 0.784.
        setScreenBrightness((float) prefs.getInt("briginnes", readScreenBrightness()) / 255);
    }
    public void updateTheme(View view) {
        // Flips the theme within its pair: 0↔1, 2↔3 and so on up to 10↔11, so 6 becomes 7. For any
        // other value nothing is written, but the app still relaunches.
        int mode = prefs.getInt("themes", 0);
        SharedPreferences.Editor editor = prefs.edit();
        switch (mode) {
            case 0:
                editor.putInt("themes", 1);
                break;
            case 1:
                editor.putInt("themes", 0);
                break;
            case 2:
                editor.putInt("themes", 3);
                break;
            case 3:
                editor.putInt("themes", 2);
                break;
            case 4:
                editor.putInt("themes", 5);
                break;
            case 5:
                editor.putInt("themes", 4);
                break;
            case 6:
                editor.putInt("themes", 7);
                break;
            case 7:
                editor.putInt("themes", 6);
                break;
            case 8:
                editor.putInt("themes", 9);
                break;
            case 9:
                editor.putInt("themes", 8);
                break;
            case 10:
                editor.putInt("themes", 11);
                break;
            case 11:
                editor.putInt("themes", 10);
                break;
        }
        editor.apply();
        // The relaunch runs 200 ms later, after the new value has been applied; the drawer is
        // closed right away.
        new Handler().postDelayed(this::restartApp, 200);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }
}
