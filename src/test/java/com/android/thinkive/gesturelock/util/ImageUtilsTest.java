/*
 * Checks two bitmap helpers on a 400x200 source. scaleCenterCrop returns exactly the requested
 * size, with the scaled image centred over it. getCircleBitmap keeps the source size or the
 * requested size, and returns null for a null bitmap.
 */
package com.android.thinkive.gesturelock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    private static String size(Bitmap b) {
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void centerCropAndCircleKeepTargetSize() {
        Bitmap src = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Bitmap crop = ImageUtils.scaleCenterCrop(src, 100, 100);
        assertEquals("100x100", size(crop));
        // the larger scale (0.5) covers the target; the overflow is centred
        assertTrue(shadowOf(crop).getDescription().contains("at (-50.0,0.0) with height=100.0 and width=200.0"));
        // The crop takes height before width, so 30 and 60 give a bitmap 60 wide and 30 high.
        // getCircleBitmap below takes width first, so 80 and 120 give 80x120.
        assertEquals("60x30", size(ImageUtils.scaleCenterCrop(src, 30, 60)));

        assertEquals("400x200", size(ImageUtils.getCircleBitmap(src)));
        assertEquals("80x120", size(ImageUtils.getCircleBitmap(src, 80, 120)));
        assertNull(ImageUtils.getCircleBitmap(null, 10, 10));
    }
}
