/*
 * Robolectric tests of the TKPermission builder flow: an optional tip dialog tagged
 * "TkScrollDialog", then the system permission request, and finally one outcome on the recording
 * callback. setUp resets TKPermission's static tips, global dialog and tag, because these outlive
 * a single test. The helpers find the tip dialog after idling the main looper and click its
 * buttons. They also play the part of the system permission screen by taking the next activity
 * started for result, granting the chosen permissions in the shadow application and delivering the
 * result intent back. The tests cover where the tip text comes from, user-defined dialogs,
 * event-tag interceptors and the rationale flag kept in preferences.
 */
package com.jalvirex.framework.support.grand;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.android.thinkive.framework.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TKPermissionTest {

    public static class Host extends FragmentActivity {
    }

    private final List<String> log = new ArrayList<>();
    /**
     * Records each outcome as text. Lists print as "[a, b]", so the assertions compare exact
     * strings, including which permissions were reported.
     */
    private final IPermissionCallback cb = new IPermissionCallback() {
        public void onGrant() { log.add("grant"); }
        public void onDenied(List<String> p) { log.add("denied" + p); }
        public void needShowRationale(List<String> p) { log.add("rationale" + p); }
    };
    private FragmentActivity act;

    @Before
    public void setUp() {
        // TKPermission keeps its tips and global dialog in static fields
        ReflectionHelpers.setStaticField(TKPermission.class, "mPermissonTips", null);
        ReflectionHelpers.setStaticField(TKPermission.class, "mUserDefineDialog", null);
        ReflectionHelpers.setStaticField(TKPermission.class, "mTagName", "");
        act = Robolectric.buildActivity(Host.class).setup().get();
    }

    private DialogFragment tipDialog() {
        // Idles first so that a dialog shown through a posted transaction is attached. Returns
        // null when no tip dialog is showing.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("TkScrollDialog");
    }

    private String tipText() {
        return ((TextView) tipDialog().getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void click(int id) {
        // Idles after the click so that whatever the button starts (a dismissal or the system
        // request) has run before the test looks.
        tipDialog().getDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system permission screen answers; returns the permissions it was asked for. */
    private List<String> answer(int... results) {
        // getNextStartedActivityForResult consumes the recorded start, so each call answers one
        // request. If no request was started it returns null, and .intent then fails.
        Intent asked = shadowOf(act).getNextStartedActivityForResult().intent;
        // The results array must hold one entry per requested name. For example, answer(DENIED,
        // GRANTED) against [CAMERA, RECORD_AUDIO] grants only RECORD_AUDIO.
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        for (int i = 0; i < names.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                // The grant is applied to the shadow application before the result is delivered,
                // so later permission checks already see it.
                shadowOf(act.getApplication()).grantPermissions(names[i]);
            }
        }
        // The result uses the same extras as the request, so the activity receives it as a
        // permission result.
        shadowOf(act).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return Arrays.asList(names);
    }

    @Test
    public void tipDialogThenSystemRequestThenGrant() {
        // RECORD_AUDIO is granted in advance, so both the tip and the system request cover CAMERA
        // alone.
        shadowOf(act.getApplication()).grantPermissions(RECORD_AUDIO);
        TKPermission.with(act).permissions(new String[]{CAMERA, RECORD_AUDIO}, new String[]{"拍照", "录音"})
                .callback(cb).request();
        assertEquals("拍照", tipText());
        // The system request waits until the tip is accepted.
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        click(android.R.id.button1); // 允许
        assertEquals(Arrays.asList(CAMERA), answer(PackageManager.PERMISSION_GRANTED));
        assertEquals(Arrays.asList("grant"), log);
        assertTrue(TKPermission.isGranted(CAMERA, act));
        // isGranted reflects the actual grant state: CAMERA was just granted, while
        // READ_PHONE_STATE was never granted.
        assertFalse(TKPermission.isGranted(READ_PHONE_STATE, act));
    }

    @Test
    public void perRequestTipsBeforeGlobalTipsAndDeclineReportsDenied() {
        HashMap<String, String> global = new HashMap<>();
        global.put(CAMERA, "G相机");
        global.put(RECORD_AUDIO, "G录音");
        TKPermission.setGlobalPermissonTips("[标签]", global);
        TKPermission.with(act).permissions(new String[]{CAMERA, RECORD_AUDIO}, new String[]{"", "录音"})
                .callback(cb).request();
        // The tip text is the tag followed by each permission's tip. The empty per-request tip for
        // CAMERA falls back to the global "G相机", while the non-empty per-request "录音" wins over
        // the global entry.
        assertEquals("[标签]G相机录音", tipText());
        click(android.R.id.button2); // 不允许
        assertNull(tipDialog());
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        // Declining closes the dialog and skips the system request, and onDenied receives every
        // permission that was still missing.
        assertEquals(Arrays.asList("denied[" + CAMERA + ", " + RECORD_AUDIO + "]"), log);
    }

    @Test
    public void userDialogsTakeOverWhenTheyAnswerFalse() {
        final List<TKPermission.IBuilder> held = new ArrayList<>();
        HashMap<String, String> global = new HashMap<>();
        global.put(CAMERA, "相机");
        TKPermission.setGlobalPermissonTips("[标签]", global);
        TKPermission.setUserDefineTipDialog(new IUserDefineDialog() {
            public boolean showMyTipDialog(List<String> denied, String tips, TKPermission.IBuilder b) {
                log.add("global " + denied + tips);
                held.add(b);
                return false;
            }
        });
        // the per-request dialog answers true: the global one takes over
        TKPermission.with(act).permissions(new String[]{CAMERA}).callback(cb)
                .setUserDefineTipDialog(new IUserDefineDialog() {
                    public boolean showMyTipDialog(List<String> denied, String tips, TKPermission.IBuilder b) {
                        log.add("own " + tips);
                        return true;
                    }
                }).request();
        // Both dialogs receive the tip text without the "[标签]" tag. Only the global dialog, which
        // returned false, gets the denied list. Neither the built-in dialog nor the system request
        // appears.
        assertEquals(Arrays.asList("own 相机", "global [" + CAMERA + "]相机"), log);
        assertNull(tipDialog());
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        // The held builder resumes the flow, and the grant arrives as the third log entry.
        held.get(0).startRequest();
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("grant", log.get(2));
    }

    @Test
    public void interceptorsTakeOverTheirEventTagV2First() {
        // Holds the Requester passed to the V1 interceptor so the test can resume the request
        // later.
        final List<TKPermission.Requester> held = new ArrayList<>();
        TkPermissionsIntercepter.getInstance().addIntercept(new String[]{"open"}, new IPermissionsIntercept() {
            public boolean onPermissonsRequestIntercept(String key, String[] p, TKPermission.Requester r) {
                log.add("v1 " + key);
                held.add(r);
                return true;
            }
        });
        TkPermissionsIntercepter.getInstance().addIntercept(new String[]{"open"}, new IPermissionsInterceptV2() {
            public boolean onPermissonsRequestInterceptV2(Activity a, String key, String[] p, TKPermission.Requester r,
                                                          java.util.concurrent.ConcurrentHashMap<String, Object> params) {
                log.add("v2 " + key + params.get("k"));
                return false;
            }
        });
        java.util.concurrent.ConcurrentHashMap<String, Object> params = new java.util.concurrent.ConcurrentHashMap<>();
        params.put("k", 1);
        TKPermission.with(act).permissions(new String[]{CAMERA}).addEventTag("open").addParams(params).callback(cb).request();
        // For the same tag the V2 interceptor runs first and sees the added params. Because it
        // returns false, V1 still runs; V1 returns true, so the system request is held.
        assertEquals(Arrays.asList("v2 open1", "v1 open"), log);
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        // Calling requestPermissions on the held Requester starts the system request, which ends
        // in grant.
        held.get(0).requestPermissions();
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("grant", log.get(2));
        // another tag is not intercepted
        TKPermission.with(act).permissions(new String[]{RECORD_AUDIO}).addEventTag("other").callback(cb).request();
        // A tag with no interceptor starts the system request at once.
        assertEquals(Arrays.asList(RECORD_AUDIO), answer(PackageManager.PERMISSION_GRANTED));
        // The interceptor registry is a shared singleton, so both kinds are removed to keep them
        // out of other tests.
        TkPermissionsIntercepter.getInstance().removeIntercept(new String[]{"open"});
        TkPermissionsIntercepter.getInstance().removeInterceptV2(new String[]{"open"});
    }

    @Test
    public void denialAgainstRationaleAndTheRecordedFlag() {
        PackageManager pm = act.getPackageManager();
        // The system now reports that CAMERA wants a rationale.
        shadowOf(pm).setShouldShowRequestPermissionRationale(CAMERA, true);
        String[] both = {CAMERA, RECORD_AUDIO};
        String[] tips = {"相机", "录音"};
        TKPermission.with(act).permissions(both, tips).callback(cb).request();
        click(android.R.id.button1);
        answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals("denied[" + CAMERA + "]", log.get(0));
        // Only the denied CAMERA is reported. Because the system still wanted a rationale, the
        // denial is recorded in preferences under "needShowRationale_" plus the permission name.
        assertTrue(PreferencesUtil.getBoolean(act, "needShowRationale_" + CAMERA, false));
        // asked before and the system still wants a rationale: the tip shows again
        TKPermission.with(act).permissions(both, tips).callback(cb).request();
        assertEquals("相机", tipText());
        click(android.R.id.button1);
        // "don't ask again": rationale callback
        shadowOf(pm).setShouldShowRequestPermissionRationale(CAMERA, false);
        answer(PackageManager.PERMISSION_DENIED);
        // A denial with the flag recorded and no rationale wanted any more is treated as "don't
        // ask again" and goes to needShowRationale.
        assertEquals("rationale[" + CAMERA + "]", log.get(1));
        // no tip any more, the system request starts directly
        TKPermission.with(act).permissions(both, tips).callback(cb).request();
        assertNull(tipDialog());
        // The same denial repeats and yields a second rationale entry, as the final log shows.
        assertEquals(Arrays.asList(CAMERA), answer(PackageManager.PERMISSION_DENIED));
        // all granted: no dialog, no system request, onGrant
        shadowOf(act.getApplication()).grantPermissions(CAMERA);
        TKPermission.with(act).permissions(both, tips).callback(cb).request();
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        // Four outcomes, in order: denied, rationale twice, and grant once CAMERA is held.
        assertEquals(Arrays.asList("denied[" + CAMERA + "]", "rationale[" + CAMERA + "]", "rationale[" + CAMERA + "]", "grant"), log);
    }
}
