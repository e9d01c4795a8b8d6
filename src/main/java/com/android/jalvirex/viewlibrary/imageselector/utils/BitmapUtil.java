/*
 * Encodes a bitmap as a JPEG and then as a Base64 string, and shrinks a bitmap's JPEG size by
 * lowering the quality until it fits, then decodes the bytes back into a bitmap.
 */
package com.android.jalvirex.viewlibrary.imageselector.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 转换为base64编码
 */
public class BitmapUtil {

    public static String bitmapToBase64(Bitmap bitmap, int quality) {
        // A quality of 0 is treated as 100, while any other value, such as 75, is passed through
        // unchanged.
        quality = quality == 0 ? 100 : quality;
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            // A null bitmap skips encoding, so the method returns null.
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                // NO_WRAP keeps the whole encoding on one line, with no line breaks inserted.
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Sizes are compared after integer division by 1024, so 150,000 bytes counts as 146 KB, and
     * anything up to maxKb * 1024 + 1023 bytes passes.
     */
    public static Bitmap compressImage(Bitmap image, int maxKb) {
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            // The first attempt uses quality 100; each retry then uses 90, 80, 70 and so on, down
            // to 0, whose result is kept even when it is still over maxKb.
            int options = 90;
            // lower the JPEG quality step by step until the data fits into maxKb
            while ((baos.toByteArray().length / 1024) > maxKb && options >= 0) {
                baos.reset();
                image.compress(Bitmap.CompressFormat.JPEG, options, baos);
                options -= 10;
            }
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            // The decoded bitmap keeps the source's dimensions; only the JPEG quality has changed.
            return BitmapFactory.decodeStream(isBm, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, including a null image, returns the input unchanged.
        return image;
    }
}
