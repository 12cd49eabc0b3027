/*
 * Renders the app under Robolectric's native graphics at a fixed 411×891 dp xxhdpi screen and
 * writes PNG images. Each calculator index 0 to 4 is started, idled for a second and drawn; the
 * drawer is then opened on the last activity, and the settings screen is drawn on its own. Files
 * are named "<n>-<name>.png" in the screens.dir system property or in target/screens.
 */
package com.mirilor.mc.calculator.free;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mirilor.mc.calculator.free.general.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs MainStart in its host, Robolectric, and saves what a person would see to target/screens/*.png
 * (each calculator, the drawer open, the settings screen). Not part of the test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartScreens {
    /**
     * The order follows the index passed to AppRun.start, so "0-arithmetic" is index 0.
     */
    private static final String[] NAMES = {"arithmetic", "algebraic", "percent", "time", "compound"};

    private static void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which must be non-zero, so save runs
        // only after start and idle.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws IOException {
        MainStart activity = null;
        for (int i = 0; i < NAMES.length; i++) {
            activity = AppRun.start(i).get();
            AppRun.idle(1000);
            save(activity, i + "-" + NAMES[i]);
        }
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so one idle is enough before drawing.
        drawer.openDrawer(GravityCompat.START, false);
        AppRun.idle(1000);
        save(activity, "5-drawer");
        save(Robolectric.buildActivity(AppSettings.class).setup().get(), "6-settings");
    }
}
