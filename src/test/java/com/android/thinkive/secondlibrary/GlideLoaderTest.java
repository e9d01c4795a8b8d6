/*
 * Loads one decodable PNG and one missing file through each of Glide370 and Glide411 into 40x40
 * image views. Each view must show the placeholder at once and then end on the decoded image or
 * the error drawable.
 */
package com.android.thinkive.secondlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.thinkive.viewlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GlideLoaderTest {

    /**
     * The library's default placeholder and error drawables are read as GradientDrawables of these
     * solid colours.
     */
    private static final int PLACEHOLDER = 0xffdddddd, ERROR = 0xffe57373;

    private static int color(Drawable d) {
        // Anything else, such as the BitmapDrawable of a loaded image, counts as colour 0.
        return d instanceof GradientDrawable ? ((GradientDrawable) d).getColor().getDefaultColor() : 0;
    }

    @Test
    public void bothLoadersShowPlaceholderThenImageOrError() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ImageView[] v = new ImageView[4];
        for (int i = 0; i < 4; i++) {
            v[i] = new ImageView(ctx);
            v[i].setLayoutParams(new ViewGroup.LayoutParams(40, 40));
            // a file of its own for each loader, so no load is served from memory
            File f = new File(ctx.getCacheDir(), i + ".png");
            // Only even indices get a real 80x80 PNG. Each odd index names a file that is never
            // written, so its load must fail.
            if (i % 2 == 0) {
                try (FileOutputStream out = new FileOutputStream(f)) {
                    Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            // Views 0 and 1 use Glide370 and views 2 and 3 use Glide411, so each loader gets one
            // good file and one missing file.
            if (i < 2) Glide370.loadImage(ctx, v[i], f, R.drawable.tk_vl_default_image, R.drawable.tk_vl_default_error);
            else Glide411.loadImage(ctx, v[i], f, R.drawable.tk_vl_default_image, R.drawable.tk_vl_default_error);
            assertEquals(PLACEHOLDER, color(v[i].getDrawable()));
        }
        // Polls up to 500 times, about five seconds, sleeping and idling the main looper so
        // Glide's background results reach the views, until no view still shows the placeholder.
        for (int n = 0; n < 500; n++) {
            boolean done = true;
            for (ImageView iv : v) done &= color(iv.getDrawable()) != PLACEHOLDER;
            if (done) break;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < 4; i += 2) {
            assertTrue(v[i].getDrawable() instanceof BitmapDrawable);
            assertEquals(ERROR, color(v[i + 1].getDrawable()));
        }
    }
}
