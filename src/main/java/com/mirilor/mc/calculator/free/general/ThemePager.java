/*
 * Builds one preview page per theme by inflating the same layout through a ContextThemeWrapper for
 * each style. Every page is therefore drawn in its own theme, while the activity keeps the current
 * one. The pages go to a ViewListPagerAdapter in STYLES order, so a page's position equals its
 * theme index, and that is what the result returns.
 */
package com.mirilor.mc.calculator.free.general;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.mirilor.mc.calculator.free.R;

import app.ui.ViewListPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Theme picker started by AppSettings: one page per theme, drawn in that theme, opening on the
 * "number" extra. The button returns RESULT_OK with "number" = the page shown; Back leaves
 * RESULT_CANCELED.
 */
public class ThemePager extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ThemeHelper.applyTheme(this);
    super.onCreate(savedInstanceState);
    ThemeHelper.applyBrightness(this);
    setContentView(R.layout.theme_pager);

    ViewPager pager = findViewById(R.id.theme_pager);
    // theme_names is read by the same position, so it needs at least as many entries as STYLES.
    String[] names = getResources().getStringArray(R.array.theme_names);
    List<View> pages = new ArrayList<>();
    for (int i = 0; i < ThemeHelper.STYLES.length; i++) {
      LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, ThemeHelper.STYLES[i]));
      View page = inflater.inflate(R.layout.theme_page, pager, false);
      TextView name = page.findViewById(R.id.theme_name);
      name.setText(names[i]);
      pages.add(page);
    }
    pager.setAdapter(new ViewListPagerAdapter(pages));
    // false jumps straight to the stored theme's page, without a scroll animation.
    pager.setCurrentItem(getIntent().getIntExtra("number", 0), false);

    findViewById(R.id.theme_select).setOnClickListener(v -> {
      setResult(RESULT_OK, new Intent().putExtra("number", pager.getCurrentItem()));
      finish();
    });
  }
}
