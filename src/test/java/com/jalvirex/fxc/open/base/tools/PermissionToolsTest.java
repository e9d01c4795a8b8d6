/*
 * Drives PermissionTools.showPermissionDescription from a real FragmentActivity, catches the
 * permission request it starts, answers it with every permission denied, and reads back what the
 * user saw as a toast or a dialog. setUp clears the static TKPermission state and saves the
 * configured denied type. ask overwrites that type through reflection, and tearDown puts the saved
 * value back. The tests cover denied types 1 to 4, both with and without "don't ask again". They
 * also cover the settings button, a callback that goes quiet after a rationale dialog, and a
 * config value that silences both kinds of denial.
 */
package com.jalvirex.fxc.open.base.tools;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.android.thinkive.framework.config.ConfigManager;
import com.jalvirex.framework.support.grand.TKPermission;
import com.jalvirex.fxc.open.base.R;
import com.jalvirex.fxc.open.base.common.TKOpenPluginConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class PermissionToolsTest {

    /**
     * Empty subclass, so Robolectric can build an activity that supports fragments for the
     * permission request to run from.
     */
    public static class Host extends FragmentActivity {
    }

    /**
     * Gets "grant" each time a callback's onGrant runs; the tests compare its toString, e.g.
     * "[grant]".
     */
    private final List<String> log = new ArrayList<>();
    private FragmentActivity act;
    /**
     * permissionDeniedType is static, so without this saved copy a value set by one test would
     * leak into later tests in the same JVM.
     */
    private int shippedType;
    /**
     * Callback from the latest ask, kept so a test can call onDenied on it again by hand.
     */
    private AbsPermissionCallback cb;
    /**
     * Latest dialog that shown() inspected; it stays set after dismiss so a test can still click
     * its buttons.
     */
    private Dialog dialog;

    @Before
    public void setUp() {
        // Clears tips or a custom dialog left by an earlier test, which would otherwise change
        // what this test sees.
        ReflectionHelpers.setStaticField(TKPermission.class, "mPermissonTips", null);
        ReflectionHelpers.setStaticField(TKPermission.class, "mUserDefineDialog", null);
        shippedType = TKOpenPluginConfig.getPermissionDeniedType();
        act = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(TKOpenPluginConfig.class, "permissionDeniedType", shippedType);
    }

    /** Asks as the plugin does, the system denies all (rationale: "don't ask again" ticked); returns what was shown. */
    private String ask(int deniedType, boolean rationale, String... perms) {
        ReflectionHelpers.setStaticField(TKOpenPluginConfig.class, "permissionDeniedType", deniedType);
        for (String p : perms) {
            // The flag is inverted: rationale=true makes shouldShowRequestPermissionRationale
            // return false, which is how Android reports a denial with "don't ask again". So
            // ask(2, true, CAMERA) sets false for CAMERA.
            shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(p, !rationale);
        }
        cb = new AbsPermissionCallback(act, ResourceUtil.getString(act, "TK_PERMISSION_DENIED_60005")) {
            public void onGrant() { log.add("grant"); }
        };
        PermissionTools.showPermissionDescription(act, perms, cb);
        // The request goes out as an activity-for-result intent. Clearing the list afterwards
        // means later getNextStartedActivity calls only see starts made after this point, such as
        // the settings screen.
        Intent asked = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).clearNextStartedActivities();
        // Names are read from the request itself, so the result matches the asked permissions in
        // count and order.
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Delivers the all-denied result through the activity's result path with the platform's
        // extra keys, as a real permission screen would.
        shadowOf(act).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return shown();
    }

    /** What the user was shown: "tip:text", "left|right|content" for the dialog, or "". */
    private String shown() {
        // The dialog is checked before the toast, and "" comes back when neither was shown.
        String result = "";
        Dialog d = dialog = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            result = ((TextView) d.findViewById(R.id.btn_left)).getText() + "|"
                    + ((TextView) d.findViewById(R.id.btn_right)).getText() + "|"
                    + ((TextView) d.findViewById(R.id.dialog_content)).getText();
            // Dismissing makes isShowing false, so the next shown() does not report the same
            // dialog again.
            d.dismiss();
        } else if (ShadowToast.getLatestToast() != null) {
            result = "tip:" + ShadowToast.getTextOfLatestToast();
        }
        // Clears the toast so a tip from this ask cannot show up as the result of the next one.
        ShadowToast.reset();
        return result;
    }

    private static final String SUFFIX = "，您可以通过设置-应用-开户-权限开启后再使用该功能";

    @Test
    public void deniedShowsTheTipAndGrantReachesTheCaller() {
        // With type 4 and a plain denial, both permissions are named in one tip, and onGrant is
        // not called.
        assertEquals("tip:视频见证需要相机、麦克风权限", ask(4, false, CAMERA, RECORD_AUDIO));
        // After both permissions are granted, a new request reaches onGrant. The log then holds
        // exactly one "grant", which shows the denied ask above never granted.
        shadowOf(act.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        PermissionTools.showPermissionDescription(act, new String[]{CAMERA, RECORD_AUDIO},
                new AbsPermissionCallback(act, "%s") {
                    public void onGrant() { log.add("grant"); }
                });
        assertEquals("[grant]", log.toString());
    }

    @Test
    public void eachDeniedTypeOnDenial() {
        // On a plain denial, types 1 and 3 show the cancel/confirm dialog, and types 2 and 4 show
        // a tip.
        String shownDialog = "取消|确定|视频见证需要相机权限" + SUFFIX;
        assertEquals(shownDialog, ask(1, false, CAMERA));
        assertEquals("tip:视频见证需要相机权限", ask(2, false, CAMERA));
        assertEquals(shownDialog, ask(3, false, CAMERA));
        assertEquals("tip:视频见证需要相机权限", ask(4, false, CAMERA));
    }

    @Test
    public void rationaleAgainstDenialAndTheSettingsButton() {
        assertEquals("tip:视频见证需要相机权限", ask(4, true, CAMERA));
        assertEquals("取消|确定|视频见证需要相机权限" + SUFFIX, ask(1, true, CAMERA));
        // In the type 1 dialog the confirm button starts no activity.
        dialog.findViewById(R.id.btn_right).performClick();
        assertNull(shadowOf(act).getNextStartedActivity());

        // With "don't ask again", type 2 shows a dialog with different button labels, and its
        // right button opens this app's details page in system settings.
        assertEquals("暂不授权|去授权|视频见证需要相机权限" + SUFFIX, ask(2, true, CAMERA));
        dialog.findViewById(R.id.btn_right).performClick();
        Intent settings = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + act.getPackageName(), settings.getDataString());
        // after a rationale the same callback stays silent on denial
        cb.onDenied(new ArrayList<>(Arrays.asList(CAMERA)));
        assertEquals("", shown());
        // Type 3 with "don't ask again" gives the same dialog as type 2.
        assertEquals("暂不授权|去授权|视频见证需要相机权限" + SUFFIX, ask(3, true, CAMERA));
    }

    @Test
    public void descriptionTypeOneSilencesBoth() {
        // Sets the description type to "1" in ConfigManager's system properties through
        // reflection. After that, neither kind of denial shows anything and onGrant never runs.
        Properties system = ReflectionHelpers.getField(ConfigManager.getInstance(), "mSystem");
        system.setProperty("FXC.permissionDescriptionType", "1");
        assertEquals("", ask(1, false, CAMERA));
        assertEquals("", ask(1, true, CAMERA));
        assertEquals("[]", log.toString());
    }
}
