/*
 * Shows a 3x3 grid of dots in which the cells of a gesture pattern are drawn in a highlight colour
 * and the rest in a default colour. setPatternPwd decodes a hex string into bytes, and each byte
 * names one cell by its row-major index; the matching flags are set in mSelectedCell and a redraw
 * is scheduled. onMeasure picks the view size, and onLayout splits the view into thirds and
 * renders the two dot bitmaps at 80% of the smaller cell side. onDraw then stamps one of those
 * bitmaps into each cell. Bitmaps exist only after a layout pass reports a change, and clear()
 * recycles them.
 */
package com.android.jalvirex.gesturelock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.android.jalvirex.gesturelock.util.ByteUtils;

/**
 * @ClassName LockPatternIndicator
 * @Description 手势指示器
 */
public class LockPatternIndicator extends View {
    private static final String TAG = "GestureLock";

    /**
     * Fallback size in pixels for both width and height, used when the parent gives no exact size.
     */
    private final int MIN_LOCK_INDICATOR_VIEW_WIDTH = 40;
    private int mIndicatorDefaultColor;
    private int mIndicatorHighLightColor;

    private String mPatternPwd;
    /**
     * Selection flags indexed [row][column], written by setSelectedCell, reset by
     * clearLockPatternIndicator and read by onDraw.
     */
    private boolean[][] mSelectedCell = new boolean[3][3];

    /**
     * One third of the view's width and height, recomputed in onLayout.
     */
    private int mSquareWidth;
    private int mSquareHeight;

    /**
     * Dot diameter; onLayout always sets width and height to the same value.
     */
    private int mIndicatorWidth;
    private int mIndicatorHeight;

    /**
     * Built from the current colours only in onLayout, so a colour setter changes the dots only
     * after the next layout that reports a change.
     */
    private Bitmap mIndicatorDefault;
    private Bitmap mIndicatorHighLight;

    private Paint mPaint;
    private Matrix mIndicatorMatrix = new Matrix();

    public LockPatternIndicator(Context context) {
        super(context);
        initData();
    }

    public LockPatternIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
    }

    private void initData() {
        mIndicatorDefaultColor = Color.GRAY;
        mIndicatorHighLightColor = Color.BLUE;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    private void initBitmap() {
        mIndicatorDefault = drawIndicatorDefault();
        mIndicatorHighLight = drawIndicatorHighLight();
    }

    /**
     * 绘制未选中状态下的圆点
     */
    private Bitmap drawIndicatorDefault() {
        // Square bitmap holding a filled circle whose radius is half its width, for example a
        // diameter of 24 gives a circle of radius 12 centred at (12,12).
        mIndicatorDefault = Bitmap.createBitmap(mIndicatorWidth, mIndicatorHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(mIndicatorDefault);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(mIndicatorDefaultColor);
        canvas.drawCircle(mIndicatorWidth/2, mIndicatorHeight/2, mIndicatorWidth/2, paint);
        return mIndicatorDefault;
    }

    /**
     * 绘制选中状态下的圆点
     */
    private Bitmap drawIndicatorHighLight() {
        mIndicatorHighLight = Bitmap.createBitmap(mIndicatorWidth, mIndicatorHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(mIndicatorHighLight);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(mIndicatorHighLightColor);
        canvas.drawCircle(mIndicatorWidth/2, mIndicatorWidth/2, mIndicatorHeight/2, paint);
        return mIndicatorHighLight;
    }

    /**
     * UNSPECIFIED gives the desired size, AT_MOST the smaller of the spec size and the desired
     * size, and EXACTLY or any other mode the spec size.
     */
    private int resolveMeasured(int measureSpec, int desired) {
        int result = 0;
        int specSize = MeasureSpec.getSize(measureSpec);
        switch(MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                result = desired;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(specSize, desired);
                break;
            case MeasureSpec.EXACTLY:
            default:
                result = specSize;
        }
        return result;
    }

    /**
     * Positions the bitmap so it is centred in the cell whose top-left corner is (leftOffset,
     * topOffset). The scale is the cell-to-image ratio capped at 1, so a dot is never drawn larger
     * than its bitmap.
     */
    private void drawCricleIndicator(Canvas canvas, int leftOffset, int topOffset, boolean isSelected) {
        Bitmap bitmap = isSelected ? mIndicatorHighLight : mIndicatorDefault;
        int widthImage = mIndicatorWidth;
        int heightImage = mIndicatorHeight;
        int widthCell = mSquareWidth;
        float heightCell = mSquareHeight;
        float scaleX = widthCell/widthImage;
        float scaleY = mSquareHeight/heightImage;
        scaleX = Math.min(scaleX, 1f);
        scaleY = Math.min(scaleY, 1f);
        // For a 30-pixel cell and a 24-pixel dot, the centring offset is (30-24)/2 = 3 pixels on
        // each axis.
        mIndicatorMatrix.setTranslate(leftOffset + (int)((widthCell - widthImage)/2f), topOffset + (int)((heightCell - heightImage)/2f));
        // Pre-operations act before the earlier translate, so each point is moved so the bitmap
        // centre is at the origin, then scaled, then moved back, and finally shifted into the
        // cell.
        mIndicatorMatrix.preTranslate(mIndicatorWidth/2, mIndicatorHeight/2);
        mIndicatorMatrix.preScale(scaleX, scaleY);
        mIndicatorMatrix.preTranslate(-mIndicatorWidth/2, -mIndicatorHeight/2);
        canvas.drawBitmap(bitmap, mIndicatorMatrix, mPaint);
    }

    public void clearLockPatternIndicator() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mSelectedCell[i][j] = false;
            }
        }
    }

    private void setSelectedCell(String patternPwd) {
        // Each byte is a cell index from 0 to 8 in row-major order, for example 5 gives row 1,
        // column 2. Any other value fails checkRange, and cells already marked before the failing
        // byte stay set.
        byte[] bytes = ByteUtils.hexString2ByteArray(patternPwd);
        Log.e(TAG, "bytes length = " + bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int row = bytes[i]/3;
            int column = bytes[i]%3;
            checkRange(row, column);
            mSelectedCell[row][column] = true;
        }
    }

    /**
     * The IllegalArgumentException leaves setPatternPwd before postInvalidate runs.
     */
    private void checkRange(int row, int column) {
        if (row < 0 || row > 2) {
            throw new IllegalArgumentException("row must be in range 0-2");
        }
        if (column < 0 || column > 2) {
            throw new IllegalArgumentException("column must be in range 0-2");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();
        for (int i = 0; i < 3; i++) {
            // Padding shifts the grid, but the cell size comes from the full getWidth and
            // getHeight.
            float topY = paddingTop + i * mSquareHeight;
            for (int j = 0;j < 3; j++) {
                float leftX = paddingLeft + j * mSquareWidth;
                drawCricleIndicator(canvas, (int)leftX, (int)topY, mSelectedCell[i][j]);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Only a layout that reports a change rebuilds sizes and bitmaps.
            mSquareWidth = getWidth()/3;
            mSquareHeight = getHeight()/3;
            int minWidth = Math.min(mSquareWidth, mSquareHeight);
            // For a 90x60 view the cells are 30x20, the smaller side is 20 and each dot is 16
            // pixels across.
            mIndicatorHeight = mIndicatorWidth = (int) (minWidth * 0.8);
            initBitmap();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size set by super.onMeasure is replaced by setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = resolveMeasured(widthMeasureSpec, MIN_LOCK_INDICATOR_VIEW_WIDTH);
        int height = resolveMeasured(heightMeasureSpec, MIN_LOCK_INDICATOR_VIEW_WIDTH);
        setMeasuredDimension(width, height);
    }

    /**
     * Frees the dot bitmaps; they are recreated only by a later layout that reports a change.
     */
    public void clear() {
        if (mIndicatorDefault != null) {
            mIndicatorDefault.recycle();
            mIndicatorDefault = null;
        }
        if (mIndicatorHighLight != null) {
            mIndicatorHighLight.recycle();
            mIndicatorHighLight = null;
        }
    }

    /**
     * Clearing first keeps cells from an earlier pattern from staying lit. postInvalidate
     * schedules the redraw and may be called from any thread.
     */
    public void setPatternPwd(String patternPwd) {
        this.mPatternPwd = patternPwd;
        clearLockPatternIndicator();
        setSelectedCell(patternPwd);
        postInvalidate();
    }

    public int getIndicatorHighLightColor() {
        return mIndicatorHighLightColor;
    }

    public void setIndicatorHighLightColor(int mIndicatorHighLightColor) {
        this.mIndicatorHighLightColor = mIndicatorHighLightColor;
    }

    public int getIndicatorDefaultColor() {
        return mIndicatorDefaultColor;
    }

    public void setIndicatorDefaultColor(int mIndicatorDefaultColor) {
        this.mIndicatorDefaultColor = mIndicatorDefaultColor;
    }
}
