/*
 * Robolectric tests for the image selector helpers. They cover Base64 JPEG encoding and
 * size-bounded compression in BitmapUtil, date formatting in TimeUtils, where FileUtils places
 * temp files, and the denied-permission prompt in TkPermissionUtil.
 */
package com.android.jalvirex.viewlibrary.imageselector.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ImageHelpersTest {

    /**
     * A seeded random 200x200 opaque bitmap; noise compresses poorly, so quality changes show in
     * both output size and pixels.
     */
    private static Bitmap noise() {
        Random r = new Random(1);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) b.setPixel(x, y, 0xff000000 | r.nextInt(0xffffff));
        return b;
    }

    private static long diff(Bitmap a, Bitmap b) {
        long d = 0;
        // Sums the blue-channel difference over a 5 px grid (40x40 samples) as a cheap measure of
        // compression loss.
        for (int x = 0; x < 200; x += 5) for (int y = 0; y < 200; y += 5) d += Math.abs((a.getPixel(x, y) & 0xff) - (b.getPixel(x, y) & 0xff));
        return d;
    }

    @Test
    public void bitmapToBase64AndCompressImage() {
        Bitmap b = noise();
        String full = BitmapUtil.bitmapToBase64(b, 100);
        // A JPEG stream starts 0xFF 0xD8, so checking the second byte confirms the format.
        assertEquals(0xd8, Base64.decode(full, Base64.NO_WRAP)[1] & 0xff);   // JPEG
        // A quality of 0 gives the same string as 100.
        assertEquals(full, BitmapUtil.bitmapToBase64(b, 0));
        assertTrue(BitmapUtil.bitmapToBase64(b, 10).length() < full.length());
        assertNull(BitmapUtil.bitmapToBase64(null, 80));

        // A 10000 KB limit is met at once, so kept stays closest to the source.
        Bitmap kept = BitmapUtil.compressImage(b, 10000);
        // A 20 KB limit forces a lower quality but keeps the 200 px width, so the loss shows in
        // pixels instead.
        Bitmap small = BitmapUtil.compressImage(b, 20);
        assertEquals(200, small.getWidth());
        assertTrue(diff(b, small) > diff(b, kept));
        // no quality fits 0 KB: the quality-0 copy comes back
        Bitmap least = BitmapUtil.compressImage(b, 0);
        assertNotSame(b, least);
        assertEquals(200, least.getWidth());
    }

    @Test
    public void timeFormats() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Epoch 0 formats as 08:00 under GMT+8; the JVM-wide default zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        try {
            assertEquals("1970-01-01 08:00", TimeUtils.timeFormat(0, "yyyy-MM-dd HH:mm"));
            assertEquals("2020-05-17", TimeUtils.formatPhotoDate(1589700000000L));
            File f = RuntimeEnvironment.getApplication().getCacheDir();
            // The path overload uses the file's last-modified time.
            f.setLastModified(1589700000000L);
            assertEquals("2020-05-17", TimeUtils.formatPhotoDate(f.getPath()));
            // A missing file reports last-modified 0, which gives the epoch date.
            assertEquals("1970-01-01", TimeUtils.formatPhotoDate(f.getPath() + "/gone"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void createTmpFileUsesPicturesOnlyWhenMountedAndGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // multi_image_, then an eight-digit date and a six-digit time.
        String name = "multi_image_\\d{8}_\\d{6}\\.jpg";
        // Without mounted storage and write permission, the file goes into the app's external
        // cache.
        File f = FileUtils.createTmpFile(app);
        assertEquals(app.getExternalCacheDir(), f.getParentFile());
        assertTrue(f.getName().matches(name));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        f = FileUtils.createTmpFile(app);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), f.getParentFile());
        assertTrue(f.getName().matches(name));
        // Only the path is produced; the file itself is not created.
        assertFalse(f.exists());
    }

    @Test
    public void permissionDeniedPromptOneLinePerMessage() {
        // Both storage permissions share one message, so four permissions give three lines and an
        // unknown name is echoed as is; exactly two newlines means no trailing one, and the order
        // is not checked.
        String prompt = TkPermissionUtil.permissionDeniedPrompt(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, "x.OTHER"));
        assertEquals(new HashSet<>(Arrays.asList("内存卡读取权限被禁用,无法相册选取", "摄像头权限被禁用,无法拍照或视频", "x.OTHER")),
                new HashSet<>(Arrays.asList(prompt.split("\n"))));
        assertEquals(2, prompt.length() - prompt.replace("\n", "").length());
        assertEquals("", TkPermissionUtil.permissionDeniedPrompt(Collections.<String>emptyList()));
    }
}
