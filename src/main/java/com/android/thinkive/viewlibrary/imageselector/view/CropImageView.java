/*
 * Shows a bitmap scaled to fit and centred, lays a movable, resizable crop frame over it, and cuts
 * the framed part out of the full-size bitmap. initFrame computes the on-screen image rectangle
 * and resets the frame to cover it whenever the bitmap or view size changes. Touch down picks a
 * mode from the point, a corner or the inside, and moves then shift the frame or drag that corner,
 * always kept within the image rectangle. getCroppedBitmap maps the frame back to bitmap pixels by
 * the display scale.
 */
package com.android.thinkive.viewlibrary.imageselector.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可裁剪的ImageView：图片居中显示，上面一个可拖动、可拉伸四角的裁剪框
 */
public class CropImageView extends ImageView {

    public enum CropMode {
        RATIO_FREE  //任意比例
    }

    /**
     * Touch modes picked on down and kept until up or cancel.
     */
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int LEFT_TOP = 2;
    private static final int RIGHT_TOP = 3;
    private static final int LEFT_BOTTOM = 4;
    private static final int RIGHT_BOTTOM = 5;

    private CropMode mCropMode = CropMode.RATIO_FREE;
    /**
     * Kept so the frame can be mapped back to source pixels; set only through setImageBitmap.
     */
    private Bitmap mBitmap;
    private RectF mImageRect;   //图片在view中的显示区域，未布局时为null
    private RectF mFrameRect;   //裁剪框，view坐标
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Half the side of the square around each corner that grabs it, and four times the radius of
     * the drawn corner dot.
     */
    private float mTouchArea;   //四角可拖动的范围
    private float mMinSize;     //裁剪框最小边长
    private int mTouchMode = NONE;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        float density = getResources().getDisplayMetrics().density;
        // A 24 dp corner grab and a 32 dp minimum side; at density 2 these are 48 and 64 px.
        mTouchArea = 24 * density;
        mMinSize = 32 * density;
    }

    public void setCropMode(CropMode mode) {
        mCropMode = mode;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        super.setImageBitmap(bm);
        // Resetting here means each new bitmap starts with the frame over the whole image.
        initFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change also resets the frame and drops any crop the user made.
        initFrame();
    }

    //按FIT_CENTER算出图片的显示区域，裁剪框先框住整张图
    private void initFrame() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout or without a bitmap both rects are null, which turns off frame drawing and
        // touches.
        if (mBitmap == null || w <= 0 || h <= 0) {
            mImageRect = null;
            mFrameRect = null;
            return;
        }
        // FIT_CENTER scale: a 2000 by 1000 bitmap in a 1000 by 1000 area scales by 0.5 to 1000 by
        // 500, with its top at 250.
        float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
        float iw = mBitmap.getWidth() * scale;
        float ih = mBitmap.getHeight() * scale;
        float left = getPaddingLeft() + (w - iw) / 2;
        float top = getPaddingTop() + (h - ih) / 2;
        mImageRect = new RectF(left, top, left + iw, top + ih);
        mFrameRect = new RectF(mImageRect);
        invalidate();
    }

    /**
     * 返回裁剪框内的图片；没有布局过的view裁剪整张图
     */
    public Bitmap getCroppedBitmap() {
        if (mBitmap == null) {
            return null;
        }
        if (mFrameRect == null) {
            return Bitmap.createBitmap(mBitmap);
        }
        // One scale covers both axes because the fit keeps the aspect ratio; at scale 0.5 a frame
        // 100 px right of the image edge starts at bitmap x 200.
        float scale = mImageRect.width() / mBitmap.getWidth();
        int x = Math.max(0, Math.round((mFrameRect.left - mImageRect.left) / scale));
        int y = Math.max(0, Math.round((mFrameRect.top - mImageRect.top) / scale));
        // Width and height are clamped so that after rounding x plus width stays within the
        // bitmap, and the final max keeps each at least 1 px.
        int width = Math.min(mBitmap.getWidth() - x, Math.round(mFrameRect.width() / scale));
        int height = Math.min(mBitmap.getHeight() - y, Math.round(mFrameRect.height() / scale));
        return Bitmap.createBitmap(mBitmap, x, y, Math.max(1, width), Math.max(1, height));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFrameRect == null) {
            return;
        }
        //框外半透明遮罩
        mPaint.setStyle(Paint.Style.FILL);
        // Black at about half alpha.
        mPaint.setColor(0x88000000);
        // Four strips cover the image outside the frame: full width above and below, then left and
        // right only between the frame's top and bottom, so none overlap.
        canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mFrameRect.top, mPaint);
        canvas.drawRect(mImageRect.left, mFrameRect.bottom, mImageRect.right, mImageRect.bottom, mPaint);
        canvas.drawRect(mImageRect.left, mFrameRect.top, mFrameRect.left, mFrameRect.bottom, mPaint);
        canvas.drawRect(mFrameRect.right, mFrameRect.top, mImageRect.right, mFrameRect.bottom, mPaint);
        //裁剪框和四角
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2);
        canvas.drawRect(mFrameRect, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        // Corner dots are a quarter of the grab distance, 12 px at density 2.
        float r = mTouchArea / 4;
        canvas.drawCircle(mFrameRect.left, mFrameRect.top, r, mPaint);
        canvas.drawCircle(mFrameRect.right, mFrameRect.top, r, mPaint);
        canvas.drawCircle(mFrameRect.left, mFrameRect.bottom, r, mPaint);
        canvas.drawCircle(mFrameRect.right, mFrameRect.bottom, r, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a frame, touches pass through.
        if (mFrameRect == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchMode = getTouchMode(x, y);
                mLastX = x;
                mLastY = y;
                // Returning false for a touch outside the frame and its corners gives up the
                // gesture, so no later moves arrive.
                return mTouchMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (mTouchMode == MOVE) {
                    // Move uses the change since the last event; resize uses the absolute point.
                    moveFrame(x - mLastX, y - mLastY);
                } else if (mTouchMode != NONE) {
                    resizeFrame(x, y);
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchMode = NONE;
                return true;
        }
        return false;
    }

    private int getTouchMode(float x, float y) {
        // Corners are tested before the inside, so a touch near a corner resizes even though it
        // also lies inside the frame.
        if (near(x, y, mFrameRect.left, mFrameRect.top)) return LEFT_TOP;
        if (near(x, y, mFrameRect.right, mFrameRect.top)) return RIGHT_TOP;
        if (near(x, y, mFrameRect.left, mFrameRect.bottom)) return LEFT_BOTTOM;
        if (near(x, y, mFrameRect.right, mFrameRect.bottom)) return RIGHT_BOTTOM;
        if (mFrameRect.contains(x, y)) return MOVE;
        return NONE;
    }

    private boolean near(float x, float y, float px, float py) {
        // A square test, not a circle: within 48 px on both axes at density 2.
        return Math.abs(x - px) <= mTouchArea && Math.abs(y - py) <= mTouchArea;
    }

    //整体移动，不超出图片
    private void moveFrame(float dx, float dy) {
        // The change is clamped so the frame stops at the image edge: with 10 px left of the
        // frame, a dx of -30 becomes -10.
        dx = Math.max(mImageRect.left - mFrameRect.left, Math.min(mImageRect.right - mFrameRect.right, dx));
        dy = Math.max(mImageRect.top - mFrameRect.top, Math.min(mImageRect.bottom - mFrameRect.bottom, dy));
        mFrameRect.offset(dx, dy);
    }

    //拖动一角改变大小，不超出图片，不小于最小边长
    private void resizeFrame(float x, float y) {
        // Left corners move the left edge and right corners the right edge; each edge stays inside
        // the image and at least mMinSize from the opposite edge.
        if (mTouchMode == LEFT_TOP || mTouchMode == LEFT_BOTTOM) {
            // With the right edge at 500 and a minimum of 64, dragging to 460 sets the left edge
            // to 436.
            mFrameRect.left = Math.max(mImageRect.left, Math.min(x, mFrameRect.right - mMinSize));
        } else {
            mFrameRect.right = Math.min(mImageRect.right, Math.max(x, mFrameRect.left + mMinSize));
        }
        if (mTouchMode == LEFT_TOP || mTouchMode == RIGHT_TOP) {
            // Top corners move the top edge and bottom corners the bottom edge, with the same
            // limits on the vertical axis.
            mFrameRect.top = Math.max(mImageRect.top, Math.min(y, mFrameRect.bottom - mMinSize));
        } else {
            mFrameRect.bottom = Math.min(mImageRect.bottom, Math.max(y, mFrameRect.top + mMinSize));
        }
    }
}
