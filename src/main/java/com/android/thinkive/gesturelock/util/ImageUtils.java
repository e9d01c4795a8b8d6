/*
 * Produces circular bitmaps. The source is first scaled to cover the requested size and
 * centre-cropped. It is then drawn through a filled circle mask, so only the pixels inside the
 * circle remain and the corners stay transparent. The one-argument overload uses the source's own
 * width and height as the target size.
 */
package com.android.thinkive.gesturelock.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageUtils {

    /**
     * 以原图宽高获取圆形图片
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap){
        if(bitmap == null) return null;
        return getCircleBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * 获取圆形图片
     * @param width:画布的宽度
     * @param height:画布的高度
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap, int width, int height){
        if(bitmap == null) return null;

        //按原比例缩放并居中裁剪
        Bitmap b = scaleCenterCrop(bitmap, height, width);

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rectSource = new Rect(0, 0, width, height);
        RectF rectTarget = new RectF(rectSource);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);

        // The radius is half the shorter side, so the circle always fits inside the canvas; for
        // example, 200x120 gives radius 60 centred at (100, 60).
        int radius = width > height ? height/2 : width/2;
        canvas.drawCircle(width/2, height/2, radius, paint);
        // SRC_IN keeps the bitmap only where the circle was painted, so the circle's colour never
        // shows; only its coverage acts as the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(b, rectSource, rectSource, paint);

        return output;
    }

    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        // Taking the larger factor makes the scaled image cover both dimensions. For example, a
        // 400x200 source into 100x100 gives xScale 0.25 and yScale 0.5, so scale is 0.5, the image
        // becomes 200x100 and left is -50, which crops 50 px off each side.
        float scale = Math.max(xScale, yScale);

        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // The destination keeps the source's pixel config, and the draw filter below adds bitmap
        // filtering for smoother scaling.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(source, null, targetRect, paint);
        return dest;
    }
}
