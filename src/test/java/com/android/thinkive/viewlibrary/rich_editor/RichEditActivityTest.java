/*
 * Runs RichEditActivity through its toolbar and dialogs. The tools extra decides which buttons
 * show. The insert-image button asks for camera and storage permissions and then opens a bottom
 * menu whose items start the picker in album or camera mode, and the picker's results are fed
 * back. A denied permission shows a toast, back asks before closing, and the link button opens
 * gesture verification.
 */
package com.android.thinkive.viewlibrary.rich_editor;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jalvirex.gesturelock.GestureLockManager;
import com.android.jalvirex.gesturelock.VerifyLockPatternActivity;
import com.android.thinkive.viewlibrary.R;
import com.android.thinkive.viewlibrary.imageselector.MultiImageSelectorActivity;
import com.jalvirex.framework.support.grand.TKPermission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RichEditActivityTest {
    /**
     * This order fixes the digit order of shown(); the tenth digit is preview_tip.
     */
    private static final int[] IDS = {R.id.action_bold, R.id.action_italic, R.id.action_strike_through,
            R.id.action_underline, R.id.action_undo, R.id.action_insert_image, R.id.action_insert_link,
            R.id.action_heading6, R.id.preview, R.id.preview_tip};

    @Before
    public void setUp() {
        // Both statics survive between tests. Clearing them starts each test with no stored
        // permission tips and no gesture lock manager instance.
        ReflectionHelpers.setStaticField(TKPermission.class, "mPermissonTips", null);
        ReflectionHelpers.setStaticField(GestureLockManager.class, "sInstance", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RichEditActivity editor(String tools) {
        Intent in = new Intent();
        // A null tools leaves the extra out, so a missing extra and an empty one can be told
        // apart.
        if (tools != null) in.putExtra("tools", tools);
        return Robolectric.buildActivity(RichEditActivity.class, in).setup().get();
    }

    /** 1 = visible, 0 = gone, in the order of IDS */
    private static String shown(Activity act) {
        StringBuilder sb = new StringBuilder();
        for (int id : IDS) sb.append(act.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
        return sb.toString();
    }

    private static DialogFragment menu(RichEditActivity act) {
        idle();
        // Idling first lets the fragment transaction that adds the menu run. The menu is found by
        // its tag VlbBottomMenu, and null means it is closed.
        return (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("VlbBottomMenu");
    }

    private static RichEditActivity menuOpen() {
        // Tool 19 is the one whose button, insert image, is clicked here. With both permissions
        // already granted, the click opens the menu without a request.
        RichEditActivity act = editor("19");
        shadowOf(act.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE);
        act.findViewById(R.id.action_insert_image).performClick();
        return act;
    }

    private static void pick(RichEditActivity act, String title) {
        ViewGroup items = (ViewGroup) menu(act).getView();
        for (int i = 0; i < items.getChildCount(); i++) {
            // Clicks every item whose text equals the title, then idles so the dismissal and any
            // started activity take effect.
            if (title.equals(((TextView) items.getChildAt(i)).getText().toString())) items.getChildAt(i).performClick();
        }
        idle();
    }

    @Test
    public void toolsExtraPicksButtons() {
        // The order of the list does not matter: 3, 1 and 2 show the first three buttons.
        assertEquals("1110000000", shown(editor("3,1,2")));
        // No extra and an empty one both show all ten buttons. In the next case 31 turns on both
        // preview and its tip.
        assertEquals("1111111111", shown(editor(null)));
        assertEquals("1111111111", shown(editor("")));
        // " 2" and "x" do not parse and are dropped, 1 and 31 stay
        assertEquals("1000000011", shown(editor("1, 2,x,31")));
    }

    @Test
    public void insertImageMenuAlbumPickComesBack() throws Exception {
        RichEditActivity act = menuOpen();
        ViewGroup items = (ViewGroup) menu(act).getView();
        assertEquals(3, items.getChildCount());
        assertEquals("从相册中选取", ((TextView) items.getChildAt(0)).getText().toString());
        assertEquals("拍照", ((TextView) items.getChildAt(1)).getText().toString());
        assertEquals("取消", ((TextView) items.getChildAt(2)).getText().toString());
        pick(act, "从相册中选取");
        // Choosing an item closes the menu and starts the picker for a result, in scene 1 (album)
        // with count mode 1.
        assertNull(menu(act));
        Intent album = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MultiImageSelectorActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(1, album.getIntExtra("scene_mode", -1));
        assertEquals(1, album.getIntExtra("select_count_mode", -1));

        // the picker as the system starts it: one image chosen, then 完成
        File img = new File(act.getCacheDir(), "one.jpg");
        try (FileOutputStream out = new FileOutputStream(img)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, album).setup().get();
        idle();
        // onImageSelected is called directly rather than through the grid, and the commit button
        // then returns the list.
        picker.onImageSelected(img.getPath());
        Intent result = result(picker, R.id.commit);
        // An album result carries only the list and no path, and taking it shows no toast.
        assertFalse(result.hasExtra("path"));
        assertEquals(1, result.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT).size());
        shadowOf(act).receiveResult(album, Activity.RESULT_OK, result);   // the album result has no "path" extra
        assertNull(ShadowToast.getTextOfLatestToast());

        // 返回 without choosing: RESULT_OK with an empty list leaves the editor as it was
        act.findViewById(R.id.action_insert_image).performClick();
        pick(act, "从相册中选取");
        album = shadowOf(act).getNextStartedActivityForResult().intent;
        picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, album).setup().get();
        idle();
        // Leaving by the back button still returns RESULT_OK with an empty list, and the editor
        // stays open.
        result = result(picker, R.id.btn_back);
        assertTrue(result.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT).isEmpty());
        shadowOf(act).receiveResult(album, Activity.RESULT_OK, result);
        assertFalse(act.isFinishing());
    }

    /** Clicks the picker's button and waits for the result its copying thread sets. */
    private static Intent result(MultiImageSelectorActivity picker, int button) throws InterruptedException {
        picker.findViewById(button).performClick();
        for (int i = 0; i < 500 && shadowOf(picker).getResultIntent() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void cameraItemAndCancelItem() throws Exception {
        RichEditActivity act = menuOpen();
        pick(act, "拍照");
        Intent cam = shadowOf(act).getNextStartedActivity();
        assertEquals(MultiImageSelectorActivity.class.getName(), cam.getComponent().getClassName());
        // The camera item opens the same picker in scene 0.
        assertEquals(0, cam.getIntExtra("scene_mode", -1));
        File bad = new File(act.getCacheDir(), "bad.jpg");   // a path that does not decode
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("no image".getBytes());
        }
        // Without this setting the shadow decodes any bytes. With it the file decodes to null, and
        // the editor must survive a path it cannot load.
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // as on a device: it decodes to null
        shadowOf(act).receiveResult(cam, Activity.RESULT_OK, new Intent().putExtra("path", bad.getPath()));
        assertFalse(act.isFinishing());
        act.findViewById(R.id.action_insert_image).performClick();
        // Cancel closes the menu and starts nothing.
        pick(act, "取消");
        assertNull(menu(act));
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void deniedOrRationaleShowsToastAndNoMenu() {
        RichEditActivity act = editor("19");
        String tip = act.getString(R.string.view_lib_permission_camera);
        // Rationale true models a plain denial and false a denial with don't-ask-again. Both end
        // with the camera tip as a toast and no menu.
        for (boolean ask : new boolean[]{true, false}) {   // onDenied, then "don't ask again"
            shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, ask);
            shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, ask);
            ShadowToast.reset();
            act.findViewById(R.id.action_insert_image).performClick();
            // The permission request arrives as a started activity whose names extra lists what
            // was asked. The answer denies the two permissions with two DENIED codes.
            Intent asked = shadowOf(act).getNextStartedActivityForResult().intent;
            String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(act).receiveResult(asked, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
            assertEquals(tip, ShadowToast.getTextOfLatestToast());
            assertNull(menu(act));
        }
    }

    @Test
    public void backPromptClosesOnYesOnly() {
        // Each button gets a fresh editor. Back opens a prompt with the system note text and does
        // not finish by itself.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            RichEditActivity act = editor(null);
            act.onBackPressed();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(act.getString(R.string.rich_editor_system_note_content),
                    ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            assertFalse(act.isFinishing());
            d.getButton(which).performClick();
            idle();
            assertEquals(which == DialogInterface.BUTTON_POSITIVE, act.isFinishing());   // 取消 keeps the edits
        }
    }

    @Test
    public void linkOpensGestureVerify() {
        RichEditActivity act = editor("22");
        // Tool 22 shows the insert-link button, and its click starts VerifyLockPatternActivity.
        act.findViewById(R.id.action_insert_link).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(VerifyLockPatternActivity.class.getName(), next.getComponent().getClassName());
    }
}
