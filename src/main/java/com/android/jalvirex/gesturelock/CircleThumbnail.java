/*
 * Shows a bitmap cut to a circle by ImageUtils.getCircleBitmap, and clears the shown image when
 * given null.
 */
package com.android.jalvirex.gesturelock;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.thinkive.gesturelock.util.ImageUtils;

/**
 * 圆形头像
 */
public class CircleThumbnail extends ImageView {

    public CircleThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 以圆形显示图片；null 时不显示图片
     */
    public void setImage(Bitmap bitmap) {
        // 下载或解码失败时传入 null
        setImageBitmap(bitmap == null ? null : ImageUtils.getCircleBitmap(bitmap));
    }
}
