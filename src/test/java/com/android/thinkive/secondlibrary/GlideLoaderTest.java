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

    private static final int PLACEHOLDER = 0xffdddddd, ERROR = 0xffe57373;

    private static ImageView view(Context ctx) {
        ImageView v = new ImageView(ctx);
        v.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        return v;
    }

    private static File png(Context ctx, String name) throws Exception {
        File file = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static int color(Drawable d) {
        return ((GradientDrawable) d).getColor().getDefaultColor();
    }

    @Test
    public void bothLoadersShowPlaceholderThenImageOrError() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File file = png(ctx, "a.png"), file2 = png(ctx, "b.png");   // two files: no load is served from memory
        File missing = new File(ctx.getCacheDir(), "missing.png");
        ImageView[] v = {view(ctx), view(ctx), view(ctx), view(ctx)};
        Glide370.loadImage(ctx, v[0], file, R.drawable.tk_vl_default_image, R.drawable.tk_vl_default_error);
        Glide370.loadImage(ctx, v[1], missing, R.drawable.tk_vl_default_image, R.drawable.tk_vl_default_error);
        Glide411.loadImage(ctx, v[2], file2, R.drawable.tk_vl_default_image, R.drawable.tk_vl_default_error);
        Glide411.loadImage(ctx, v[3], missing, R.drawable.tk_vl_default_image, R.drawable.tk_vl_default_error);
        for (ImageView iv : v) {
            assertEquals(PLACEHOLDER, color(iv.getDrawable()));
        }
        for (int i = 0; i < 500 && !(done(v[0]) && done(v[1]) && done(v[2]) && done(v[3])); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < 4; i += 2) {
            assertTrue(v[i].getDrawable() instanceof BitmapDrawable);
            assertEquals(ERROR, color(v[i + 1].getDrawable()));
        }
    }

    private static boolean done(ImageView v) {
        Drawable d = v.getDrawable();
        return !(d instanceof GradientDrawable) || color(d) != PLACEHOLDER;
    }
}
