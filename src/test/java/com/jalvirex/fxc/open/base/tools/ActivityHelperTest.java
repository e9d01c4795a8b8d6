/*
 * Tests ActivityHelper and ActivityProxy on a Robolectric FragmentActivity. For starts made for a
 * result, it answers each started intent and records "requestCode/resultCode/extra" strings. It
 * checks that a repeated start right after another is dropped, that callback starts register a new
 * id each time and deliver only once, and that the proxy passes on its wrapped intent and closes
 * according to its theme.
 */
package com.jalvirex.fxc.open.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.android.thinkive.framework.message.TkCallbackManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelperTest {

    /**
     * Each entry has the form requestCode/resultCode/r, so RESULT_OK shows up as -1.
     */
    private final List<String> mResults = new ArrayList<>();
    private FragmentActivity mHost;

    @Before
    public void setUp() {
        // 重复点击的记录是静态的
        ReflectionHelpers.setStaticField(ActivityHelper.class, "mActivityJumpTag", null);
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Starts intent through ActivityHelper; answers it as Android would when it was started. */
    private void startAndAnswer(Intent intent, String result) {
        // Request code 4 comes back in every entry, which shows the listener gets the code it was
        // started with.
        ActivityHelper.startActivityForResult(mHost, intent, 4, (requestCode, resultCode, data) ->
                mResults.add(requestCode + "/" + resultCode + "/" + data.getStringExtra("r")));
        Intent started = shadowOf(mHost).getNextStartedActivity();
        // A dropped start leaves nothing to answer, so nothing is recorded.
        if (started != null) {
            shadowOf(mHost).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("r", result));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsForResultAndDropsDoubleClicks() {
        Intent target = new Intent().setClassName(mHost, "x.Target");
        startAndAnswer(target, "a");
        assertEquals("[4/-1/a]", mResults.toString());
        // The same target started again at once is dropped, and "b" never arrives.
        startAndAnswer(target, "b");
        assertEquals("[4/-1/a]", mResults.toString());

        // Once the clock is 600 ms later, the same target goes through again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        startAndAnswer(target, "c");
        startAndAnswer(new Intent("x.ACTION"), "d");
        // The guard also covers action intents: "e" follows "d" at once and is dropped.
        startAndAnswer(new Intent("x.ACTION"), "e");
        assertEquals("[4/-1/a, 4/-1/c, 4/-1/d]", mResults.toString());

        try {
            // An Application context cannot be used: the call throws IllegalArgumentException,
            // even with a null listener.
            ActivityHelper.startActivityForResult(RuntimeEnvironment.getApplication(), new Intent("x.OTHER"), 1, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("You cannot start activity on a Application Context", e.getMessage());
        }
    }

    @Test
    public void callbackReachesListenerOnceUnderAFreshId() {
        ActivityHelper.startActivityForCallback(mHost, new Intent().setClassName(mHost, "x.Target"),
                (params, extras) -> mResults.add(params + "" + extras));
        String id = shadowOf(mHost).getNextStartedActivity().getStringExtra("callbackId");
        // A second start, even one with a null listener, gets a different callbackId.
        ActivityHelper.startActivityForCallback(mHost, new Intent(), null);
        assertNotEquals(id, shadowOf(mHost).getNextStartedActivity().getStringExtra("callbackId"));

        TkCallbackManager.getInstance().sendCallback(id, "ok", Collections.singletonMap("k", "v"));
        // The listener was removed after the first delivery, so "again" is never recorded.
        TkCallbackManager.getInstance().sendCallback(id, "again", null);
        assertEquals("[ok{k=v}]", mResults.toString());
    }

    /** Builds the proxy ActivityProxy.start asks for, with the given theme and orientation. */
    private Activity startProxy(int theme, int orientation) {
        Intent target = new Intent().setClassName(mHost, "x.Target");
        // Asks for the proxy to start target with request code 9; the intent it returns is built
        // into a real ActivityProxy below.
        ActivityProxy.start(mHost, 5, target, 9);
        ActivityController<ActivityProxy> proxy = Robolectric.buildActivity(ActivityProxy.class,
                shadowOf(mHost).getNextStartedActivity());
        // The theme and the manifest orientation must be set before setup runs onCreate; the
        // orientation is written into the private mActivityInfo.
        proxy.get().setTheme(theme);
        ((ActivityInfo) ReflectionHelpers.getField(proxy.get(), "mActivityInfo")).screenOrientation = orientation;
        Activity activity = proxy.setup().get();
        // During setup, the proxy starts the wrapped target for a result with request code 9.
        assertTrue(target.filterEquals(shadowOf(activity).peekNextStartedActivityForResult().intent));
        assertEquals(9, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        return activity;
    }

    private int orientation(Activity activity) {
        return ((ActivityInfo) ReflectionHelpers.getField(activity, "mActivityInfo")).screenOrientation;
    }

    @Test
    public void proxyStartsWrappedIntentAndClosesOnFirstResult() {
        Activity proxy = startProxy(android.R.style.Theme_Translucent_NoTitleBar, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // With a translucent theme, the portrait setting is reset to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientation(proxy));
        shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The first result closes the proxy.
        assertTrue(proxy.isFinishing());

        Activity opaque = startProxy(android.R.style.Theme_Material_Light, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // With an opaque theme, portrait is kept, and the proxy stays open while no result has
        // come.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation(opaque));
        assertTrue(!opaque.isFinishing());
    }
}
