/*
 * Exercises the image picker, crop and camera activities against a fake MediaStore provider that
 * lists three JPEGs with set dates. Activities are built with intent extras, driven by tapping
 * grid items or buttons, and read back through their result intents. Some results arrive from a
 * worker thread, so those cases poll until a result is set. Covers a single pick through crop,
 * picks without crop, multi-select counting, crop framing and a refused name, the camera path, and
 * CropActivity's static bitmap helpers.
 */
package com.android.thinkive.viewlibrary.imageselector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.thinkive.viewlibrary.R;
import com.android.thinkive.viewlibrary.imageselector.view.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectorTest {

    /** MediaStore's provider as the system has it: rows of (_data, date_added), sorted as asked */
    public static class Media extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the setUp code share one list;
         * setUp clears it before each test.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
            List<Object[]> rows = new ArrayList<>(ROWS);
            // Only the exact order string date_added DESC sorts, newest first; any other order
            // keeps insertion order.
            if ("date_added DESC".equals(sort)) rows.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
            MatrixCursor c = new MatrixCursor(cols);
            // Copies the first two values of each row whatever columns are asked for. MatrixCursor
            // rejects a row whose length differs from its column count, so a query must ask for
            // exactly two columns, path then date.
            for (Object[] r : rows) c.addRow(new Object[]{r[0], r[1]});
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private String a, b, c;
    private File files;

    @Before
    public void setUp() throws Exception {
        Media.ROWS.clear();
        files = RuntimeEnvironment.getApplication().getFilesDir();
        // Dates 1, 3 and 2 make the newest-first order b, c, a.
        a = jpeg("a.jpg", 1);
        b = jpeg("b.jpg", 3);
        c = jpeg("c.jpg", 2);
        // Registered under the authority media, which MediaStore content URIs use, so the picker's
        // queries reach this class.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /**
     * Each image is 800x400 and lives in the cache directory, while the outputs checked below are
     * in the files directory, so a source and its result do not share a path.
     */
    static String jpeg(String name, long date) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Media.ROWS.add(new Object[]{f.getPath(), date});
        return f.getPath();
    }

    static String size(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        return bm.getWidth() + "x" + bm.getHeight();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent res(Activity act) {
        return shadowOf(act).getResultIntent();
    }

    private static void waitFinished(Activity act) throws Exception {
        // Waits up to 500 rounds of 10 ms for the result intent, idling the main looper so a
        // result posted back from a worker thread is delivered.
        for (int i = 0; i < 500 && res(act) == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static MultiImageSelectorActivity picker(Intent in) {
        MultiImageSelectorActivity act = Robolectric.buildActivity(MultiImageSelectorActivity.class, in).setup().get();
        idle();
        return act;
    }

    private static Intent in(String key, Object v) {
        // Integers become int extras and anything else is cast to String, so only those two kinds
        // of value can be passed.
        return v instanceof Integer ? new Intent().putExtra(key, (int) (Integer) v) : new Intent().putExtra(key, (String) v);
    }

    private static GridView grid(Activity act) {
        return (GridView) ((ViewGroup) act.findViewById(R.id.image_grid)).getChildAt(0);
    }

    private static void tap(Activity act, String path) {
        GridView g = grid(act);
        // Clicks every position whose item equals the path; a path not in the grid leaves the
        // activity untouched.
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            if (path.equals(g.getAdapter().getItem(i))) g.performItemClick(null, i, i);
        }
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        // A down, one move and an up with rising event times make a single drag from the first
        // point to the second.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static CropActivity crop(Intent in) {
        CropActivity act = Robolectric.buildActivity(CropActivity.class, in).setup().get();
        idle();
        return act;
    }

    @Test
    public void singlePickOpensCropAndReturnsItsFile() {
        MultiImageSelectorActivity act = picker(in("statusColor", "#ff000000").putExtra("statusStyle", "1")
                .putExtra("titleColor", "#ffff0000").putExtra("fileName", "pick"));
        // The status colour paints the title bar and the title colour the back text, while the
        // back icon keeps a white background.
        assertEquals(0xff000000, ((ColorDrawable) act.findViewById(R.id.rl_title_root).getBackground()).getColor());
        assertEquals(0xffff0000, ((TextView) act.findViewById(R.id.btn_back)).getCurrentTextColor());
        assertEquals(0xffffffff, ((GradientDrawable) act.findViewById(R.id.btn_back_image).getBackground())
                .getColor().getDefaultColor());
        GridView g = grid(act);
        assertEquals(Arrays.asList(b, c, a), Arrays.asList(g.getAdapter().getItem(0), g.getAdapter().getItem(1),
                g.getAdapter().getItem(2)));
        // In single mode the commit button stays hidden and a tap goes straight to cropping.
        assertEquals(View.INVISIBLE, act.findViewById(R.id.commit).getVisibility());
        assertNotNull(((ImageView) g.getChildAt(0).findViewById(R.id.image)).getDrawable());   // Glide's placeholder

        tap(act, b);
        Intent cropIntent = shadowOf(act).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());
        assertEquals(b, cropIntent.getStringExtra("select_result"));
        CropActivity crop = crop(cropIntent);
        crop.findViewById(R.id.commit).performClick();
        shadowOf(act).receiveResult(cropIntent, Activity.RESULT_OK, res(crop));
        // The crop is saved as fileName plus .jpg in the files directory and returned to the
        // caller as a one-item list.
        String out = new File(files, "pick.jpg").getPath();
        assertEquals(Arrays.asList(out), res(act).getStringArrayListExtra("select_result"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void withoutCropReturnsScaledCopyOrWholeCropFor50273() {
        MultiImageSelectorActivity act = picker(in("width", 200).putExtra("height", 200).putExtra("crop", false));
        tap(act, a);
        String out = new File(files, "a.jpg").getPath();
        assertEquals(out, res(act).getStringExtra("path"));
        assertEquals(out, res(act).getStringExtra("select_result"));
        // With crop off and a 200x200 target, the copy is scaled by the larger ratio: 200/400 =
        // 0.5 rather than 200/800 = 0.25. So 800x400 becomes 400x200 and both sides still reach
        // the target. The same path comes back under both path and select_result.
        assertEquals("400x200", size(out));

        // With is50273 the picked image is saved whole, at its full 800x400, under the given
        // fileName.
        act = picker(in("fileName", "cut").putExtra("crop", false).putExtra("is50273", true));
        tap(act, c);
        out = new File(files, "cut.jpg").getPath();
        assertEquals(out, res(act).getStringExtra("path"));
        assertEquals("800x400", size(out));
    }

    @Test
    public void multiCountsUpToMaxAndReturnsCopies() throws Exception {
        MultiImageSelectorActivity act = picker(in("select_count_mode", 1).putExtra("max_select_count", 2)
                .putStringArrayListExtra("default_list", new ArrayList<>(Arrays.asList(a))));
        Button done = act.findViewById(R.id.commit);
        assertEquals("完成(1/2)", done.getText().toString());
        tap(act, b);
        tap(act, c);
        assertEquals("完成(2/2)", done.getText().toString());
        // Tapping a selected image removes it. After a and b go, the count is zero, the text loses
        // its count and the button stays disabled until c is picked.
        tap(act, a);
        tap(act, b);
        assertEquals("完成", done.getText().toString());
        assertFalse(done.isEnabled());
        tap(act, c);
        assertTrue(done.isEnabled());
        done.performClick();
        waitFinished(act);
        assertEquals(Arrays.asList(new File(files, "c.jpg").getPath()),
                res(act).getStringArrayListExtra("select_result"));

        // Leaving through the back button with a preselected image still returns its copy, scaled
        // as above for the 200x200 target.
        act = picker(in("select_count_mode", 1).putExtra("width", 200).putExtra("height", 200)
                .putStringArrayListExtra("default_list", new ArrayList<>(Arrays.asList(b))));
        act.findViewById(R.id.btn_back).performClick();
        waitFinished(act);
        String out = new File(files, "b.jpg").getPath();
        assertEquals(Arrays.asList(out), res(act).getStringArrayListExtra("select_result"));
        assertEquals("400x200", size(out));

        act = picker(in("select_count_mode", 1));
        tap(act, a);
        act.onBackPressed();   // the back key, too, closes only with the copies' result
        assertFalse(act.isFinishing());
        waitFinished(act);
        assertEquals(Arrays.asList(new File(files, "a.jpg").getPath()), res(act).getStringArrayListExtra("select_result"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void cropSavesFramedPartAndRefusesOutsideName() {
        Intent in = new Intent().putExtra("select_result", a).putExtra("filename", "part")
                .putExtra("width", 800).putExtra("height", 800);
        CropActivity act = crop(in);
        CropImageView v = act.findViewById(R.id.cropImageView);
        // The view shows the 800x400 image fitted inside it. s is the smaller of the two ratios,
        // and left and top are the margins of the drawn image, so the view point (left, top) is
        // image pixel (0, 0).
        float s = Math.min(v.getWidth() / 800f, v.getHeight() / 400f);
        float left = (v.getWidth() - 800 * s) / 2, top = (v.getHeight() - 400 * s) / 2;
        drag(v, left, top, left + 400 * s, top + 200 * s);   // top-left corner to the middle
        act.findViewById(R.id.commit).performClick();
        String out = res(act).getStringExtra("path");
        assertEquals(new File(files, "part.jpg").getPath(), out);
        // The result is saved in image pixels: half of 800x400 each way is 400x200, and the 800
        // width and height extras do not enlarge it.
        assertEquals("400x200", size(out));

        // A name with ../ is refused: commit neither finishes nor writes escape.jpg beside the
        // files directory. Only back closes the activity, with RESULT_CANCELED.
        act = crop(new Intent(in).putExtra("filename", "../escape"));
        act.findViewById(R.id.commit).performClick();
        assertFalse(act.isFinishing());
        assertFalse(new File(files.getParentFile(), "escape.jpg").exists());
        act.findViewById(R.id.btn_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
    }

    @Test
    public void sceneZeroShootsThroughCameraActivity() {
        MultiImageSelectorActivity act = picker(in("scene_mode", 0));
        // Scene 0 starts the camera at once, with a target file named from the current date and
        // time.
        Intent camIntent = shadowOf(act).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camIntent.getComponent().getClassName());
        File shot = new File(camIntent.getStringExtra("filepath"));
        assertTrue(shot.getName().matches("multi_image_\\d{8}_\\d{6}\\.jpg"));

        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, camIntent).setup().get();
        Preview preview = (Preview) ((ViewGroup) cam.findViewById(R.id.preview)).getChildAt(0);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder does not report the surface itself, so each callback is told the surface
        // was created, which starts the preview.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        assertTrue(shadowOf(preview.camera).isPreviewing());
        cam.findViewById(R.id.buttonClick).performClick();
        // The shot is taken once autofocus reports success. Idling delivers the picture, and the
        // camera finishes with RESULT_OK and a non-empty file.
        shadowOf(preview.camera).invokeAutoFocusCallback(true, preview.camera);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        assertTrue(cam.isFinishing());
        assertTrue(shot.length() > 0);

        // The picker gets no data back and crops the file it chose itself, at width 720.
        shadowOf(act).receiveResult(camIntent, Activity.RESULT_OK, null);
        Intent cropIntent = shadowOf(act).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());
        assertEquals(shot.getPath(), cropIntent.getStringExtra("select_result"));
        assertEquals(720, cropIntent.getIntExtra("width", 0));

        act = picker(in("scene_mode", 0));
        // Cancelling the camera finishes the picker as well.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(act.isFinishing());
    }

    @Test
    public void bitmapHelpers() {
        Bitmap bm = CropActivity.getSmallBitmap(a, 200, 200);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = 4000;
        o.outHeight = 3000;
        // For 4000x3000 into 1000x1000 the factor is 3, so it is not limited to powers of two.
        // Zero targets and an image already smaller than the target both give 1.
        assertEquals(3, CropActivity.calculateInSampleSize(o, 1000, 1000));
        assertEquals(1, CropActivity.calculateInSampleSize(o, 0, 0));
        o.outWidth = 100;
        o.outHeight = 50;
        assertEquals(1, CropActivity.calculateInSampleSize(o, 1000, 1000));

        String p0 = new File(files, "q0.jpg").getPath(), p100 = new File(files, "q100.jpg").getPath();
        CropActivity.saveBitmap(bm, p0, 0);
        CropActivity.saveBitmap(bm, p100, 100);
        // Quality 0 and quality 100 give files of equal length here, and the same Base64 text.
        assertEquals(new File(p100).length(), new File(p0).length());
        assertEquals(CropActivity.bitmapToBase64(bm, 100), CropActivity.bitmapToBase64(bm, 0));
        // getZipImage gives the same text as bitmapToBase64 of getSmallBitmap with the same path,
        // size and quality.
        assertEquals(CropActivity.bitmapToBase64(bm, 50), CropActivity.getZipImage(a, 200, 200, 50));
        CropActivity.deletePicture(p0);
        assertFalse(new File(p0).exists());
    }
}
