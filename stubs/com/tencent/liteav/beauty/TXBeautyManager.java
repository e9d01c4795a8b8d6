package com.tencent.liteav.beauty;

/**
 * Stand-in for the TRTC SDK's beauty filter settings (LiteAVSDK_TRTC): it keeps the values set;
 * there are no camera frames to filter here.
 */
public class TXBeautyManager {

    public static final int BEAUTY_STYLE_NATURE = 1;

    private int mBeautyStyle;
    private float mBeautyLevel;
    private float mWhitenessLevel;

    public void setBeautyStyle(int beautyStyle) {
        mBeautyStyle = beautyStyle;
    }

    public void setBeautyLevel(float beautyLevel) {
        mBeautyLevel = beautyLevel;
    }

    public void setWhitenessLevel(float whitenessLevel) {
        mWhitenessLevel = whitenessLevel;
    }
}
