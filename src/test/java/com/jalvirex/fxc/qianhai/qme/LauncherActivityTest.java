/*
 * Checks that LauncherActivity starts OpenMainActivity only after a delay and then finishes. It
 * also checks which URL the web screen loads: the static default URL, an accepted url extra, or
 * the default again when the extra points at another origin. Another test checks that back
 * finishes the launcher.
 */
package com.jalvirex.fxc.qianhai.qme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;

import com.jalvirex.fxc.open.base.OpenMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Nothing may start before the looper moves forward, which shows the start is delayed. After
     * 1000 ms the launcher must be finishing and must have started OpenMainActivity. That activity
     * is built from the same intent, so its extras carry through.
     */
    private OpenMainActivity startWebScreen(Intent launch) {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        assertEquals(null, shadowOf(launcher.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(launcher.get().isFinishing());
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(OpenMainActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(OpenMainActivity.class, started).setup().get();
    }

    @Test
    public void splashOpensWebScreenOnDefaultUrlThenUrlExtra() {
        // Read at the start because url is static and can be changed elsewhere in the JVM.
        String home = LauncherActivity.url;
        OpenMainActivity web = startWebScreen(new Intent());
        assertEquals(home, shadowOf(firstWebView(web)).getLastLoadedUrl());
        // The web screen's status bar gets this fixed color.
        assertEquals(Color.parseColor("#13426b"), web.getWindow().getStatusBarColor());

        // This https extra is loaded exactly as given.
        web = startWebScreen(new Intent().putExtra("url", "https://web.example/other.html"));
        assertEquals("https://web.example/other.html", shadowOf(firstWebView(web)).getLastLoadedUrl());
        // another origin is not loaded, and no extra is kept for the next start
        web = startWebScreen(new Intent().putExtra("url", "http://127.0.0.1:1/page.html"));
        assertEquals(home, shadowOf(firstWebView(web)).getLastLoadedUrl());
        web = startWebScreen(new Intent());
        assertEquals(home, shadowOf(firstWebView(web)).getLastLoadedUrl());
    }

    @Test
    public void backExitsTheApp() {
        // Built with no intent; onBackPressed alone is enough to finish it.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.onBackPressed();
        assertTrue(launcher.isFinishing());
    }

    static WebView firstWebView(OpenMainActivity activity) {
        // Assumes the WebView is the first child of the content container; the cast fails if it is
        // not.
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
