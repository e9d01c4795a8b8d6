/*
 * Launches the app without any assertions. It starts LauncherActivity, advances the main looper
 * one second so the launcher starts its next screen, then builds OpenMainActivity from that
 * intent. Each screen is drawn to a PNG under target with native graphics, and the path is
 * printed. An optional url system property replaces the launcher's static home URL first.
 */
package com.jalvirex.fxc.qianhai.qme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jalvirex.fxc.open.base.OpenMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would (README): mvn -q test -Dtest=AppRun [-Durl=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("url") != null) {
            // url is static, so this value stays in place for the rest of the JVM.
            LauncherActivity.url = System.getProperty("url");   // this run's home page
        }
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        // The launcher has no loaded page to report, so null is passed.
        show(launcher, null);
        // Moves the paused main looper forward by 1000 ms so delayed posts run, including the one
        // that starts the web screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        OpenMainActivity web = Robolectric.buildActivity(OpenMainActivity.class, next).setup().get();
        // The loaded URL comes from the first child of the content view, found with the helper
        // from LauncherActivityTest.
        show(web, shadowOf(LauncherActivityTest.firstWebView(web)).getLastLoadedUrl());
    }

    /**
     * Measures and lays out the decor view at a fixed 480×800, since there is no real window, then
     * draws it into an ARGB bitmap of the same size.
     */
    static void show(Activity activity, String loaded) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named by the activity's simple class name, so each run overwrites the last image.
        // "target" is relative to the working directory and must already exist.
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("showing " + activity.getClass().getName()
                + (loaded == null ? "" : ", loaded " + loaded) + " -> " + png);
    }
}
