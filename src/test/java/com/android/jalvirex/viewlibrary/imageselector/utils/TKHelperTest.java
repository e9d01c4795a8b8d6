/*
 * Robolectric tests for TKHelper.startActivityForResult, which routes the request through a blank
 * fragment in the host and relays the result to an IRequestCallback. Support hosts get a
 * TKBlankV4Fragment tagged TKNiceV4Blank, plain hosts a TKBlankFragment tagged TKNiceBlank, and
 * repeated calls reuse the same fragment. Contexts that are not activities are refused with
 * IllegalArgumentException.
 */
package com.android.jalvirex.viewlibrary.imageselector.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.android.jalvirex.viewlibrary.imageselector.IRequestCallback;
import com.android.jalvirex.viewlibrary.imageselector.TKBlankFragment;
import com.android.jalvirex.viewlibrary.imageselector.TKBlankV4Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TKHelperTest {

    private final List<String> mResults = new ArrayList<>();
    /**
     * Records each result as requestCode/resultCode/extra r; -1 in the expectations is RESULT_OK.
     */
    private final IRequestCallback mCallback = (requestCode, resultCode, data) ->
            mResults.add(requestCode + "/" + resultCode + "/" + (data == null ? null : data.getStringExtra("r")));

    /** Starts "x.Target" through TKHelper on host and answers it as Android would. */
    private void startAndAnswer(Activity host, int requestCode, String result) {
        TKHelper.startActivityForResult(host, new Intent().setClassName(host, "x.Target"), requestCode, mCallback);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("x.Target", started.getComponent().getClassName());
        // Delivers RESULT_OK with extra r for the recorded start, as the system would when the
        // target finishes.
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("r", result));
        // Idling runs any result handling posted to the main thread before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void supportHostGoesThroughOneReusedV4BlankFragment() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        startAndAnswer(host, 7, "a");
        assertEquals("[7/-1/a]", mResults.toString());
        startAndAnswer(host, 8, "b");
        assertEquals("[7/-1/a, 8/-1/b]", mResults.toString());
        // One fragment after two requests shows that the blank fragment is reused rather than
        // added on each call.
        assertEquals(1, host.getSupportFragmentManager().getFragments().size());
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("TKNiceV4Blank") instanceof TKBlankV4Fragment);
    }

    @Test
    public void plainHostGoesThroughOneReusedBlankFragment() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        startAndAnswer(host, 3, "a");
        // The same request code used twice still yields two separate callbacks.
        startAndAnswer(host, 3, "b");
        assertEquals("[3/-1/a, 3/-1/b]", mResults.toString());
        assertTrue(host.getFragmentManager().findFragmentByTag("TKNiceBlank") instanceof TKBlankFragment);
    }

    @Test
    public void refusesNullApplicationAndOtherContexts() {
        Context app = RuntimeEnvironment.getApplication();
        // Each kind of context gets its own message: null, the Application, and a wrapper that is
        // not an activity.
        refused(null, "You cannot start activity on a null Context");
        refused(app, "You cannot start activity on a Application Context");
        refused(new ContextWrapper(app), "You cannot start activity on a valid Context");
        assertTrue(TKHelper.isMainlooper());
        // getManilooper returns an object bound to the main looper, which is the thread these
        // tests run on.
        assertEquals(Looper.getMainLooper(), TKHelper.getManilooper().getLooper());
    }

    private void refused(Context context, String message) {
        try {
            TKHelper.startActivityForResult(context, new Intent(), 1, mCallback);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
