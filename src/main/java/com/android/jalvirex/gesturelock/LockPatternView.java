/*
 * Draws a 3x3 grid of dots, records the dots a finger crosses as an ordered list of Cell objects,
 * and reports progress through OnPatternListener. onTouchEvent passes each touch point to
 * detectAndAddHit, which fills mPattern and the mPatternDrawLookup grid that onDraw reads to draw
 * the line, circles and arrows. A caller sets DisplayMode.Wrong after checking a pattern; that
 * posts mClearPatternRunnable, which one second later re-enables input and clears the grid, and a
 * new touch down cancels it. The static helpers turn a pattern into a hex string and can wrap it
 * with AES/CBC, storing the random IV in front of the ciphertext and marking the result with a
 * prefix.
 */
package com.android.jalvirex.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3x3 手势密码视图：手指划过的圆点连成路径，抬起时通过 OnPatternListener 回调。
 * Wrong 状态停留片刻后自动清除图案并恢复输入。
 */
public class LockPatternView extends View {
    /**
     * Both aesEncrypt and aesDecryptData check this prefix first, so it separates encrypted
     * strings from plain pattern strings.
     */
    private static final String ENCRYPT_PREFIX = "encrypt_aes:";
    /**
     * Shared by encrypt and decrypt; its 16 UTF-8 bytes make an AES-128 key, and if it changes,
     * stored strings no longer decrypt and aesDecryptData returns them unchanged.
     */
    private static final byte[] AES_KEY = "TKGestureLock#16".getBytes(StandardCharsets.UTF_8);
    /**
     * 圆点可触发区域占格子的比例
     */
    private static final float HIT_FACTOR = 0.6f;
    /**
     * Milliseconds a Wrong pattern stays on screen before mClearPatternRunnable runs.
     */
    private static final long WRONG_CLEAR_DELAY = 1000;

    private int mDefaultInnerCircleColor = Color.LTGRAY;
    private int mDefaultOuterCircleColor = Color.LTGRAY;
    private int mTouchedInnerCircleColor = Color.BLUE;
    private int mTouchedOuterCircleColor = Color.BLUE;
    private int mErrorInnerCircleColor = Color.RED;
    private int mErrorOuterCircleColor = Color.RED;
    private int mMoveAspectArrowColor = Color.BLUE;
    private int mErrorAspectArrowColor = Color.RED;
    private int mMovePathLineWidth = 4;

    private OnPatternListener mOnPatternListener;
    /**
     * Dots in the order they were touched; capacity 9 because each dot can join only once.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
    /**
     * Indexed [row][column] and true once that dot is in mPattern; detectAndAddHit uses it to
     * reject repeats and onDraw uses it to colour touched dots.
     */
    private final boolean[][] mPatternDrawLookup = new boolean[3][3];
    /**
     * Selects error or touched colours in onDraw; resetPattern puts it back to Correct.
     */
    private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
    /**
     * Cleared by disableInput and set again only by mClearPatternRunnable; while it is false,
     * onTouchEvent ignores every touch.
     */
    private boolean mInputEnabled = true;
    /**
     * True from the first hit until finger up or cancel; while it is true, onDraw extends the line
     * to the finger.
     */
    private boolean mPatternInProgress = false;
    /**
     * Last touch position, used as the loose end of the line while drawing.
     */
    private float mInProgressX, mInProgressY;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    /**
     * Posted by setDisplayMode(Wrong); it re-enables input before clearing so the next gesture is
     * accepted, and clearPattern also fires onPatternCleared.
     */
    private final Runnable mClearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            mInputEnabled = true;
            clearPattern();
        }
    };

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    public void setDefaultInnerCircleColor(int color) {
        mDefaultInnerCircleColor = color;
    }

    public void setDefaultOuterCircleColor(int color) {
        mDefaultOuterCircleColor = color;
    }

    public void setTouchedInnerCircleColor(int color) {
        mTouchedInnerCircleColor = color;
    }

    public void setTouchedOuterCircleColor(int color) {
        mTouchedOuterCircleColor = color;
    }

    public void setErrorInnerCircleColor(int color) {
        mErrorInnerCircleColor = color;
    }

    public void setErrorOuterCircleColor(int color) {
        mErrorOuterCircleColor = color;
    }

    public void setMoveAspectArrowColor(int color) {
        mMoveAspectArrowColor = color;
    }

    public void setErrorAspectArrorColor(int color) {
        mErrorAspectArrowColor = color;
    }

    public void setMovePathLineWidth(int width) {
        mMovePathLineWidth = width;
    }

    /**
     * Wrong 状态在 WRONG_CLEAR_DELAY 后清除图案并恢复输入
     */
    public void setDisplayMode(DisplayMode displayMode) {
        mPatternDisplayMode = displayMode;
        if (displayMode == DisplayMode.Wrong) {
            // Removing first keeps at most one pending clear, so repeated Wrong calls restart the
            // delay instead of stacking.
            removeCallbacks(mClearPatternRunnable);
            postDelayed(mClearPatternRunnable, WRONG_CLEAR_DELAY);
        }
        invalidate();
    }

    /**
     * 禁止绘制，直到 Wrong 状态结束
     */
    public void disableInput() {
        mInputEnabled = false;
    }

    public void clearPattern() {
        // Unlike resetPattern alone, this path also notifies the listener.
        resetPattern();
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCleared();
        }
    }

    /**
     * 页面销毁时取消待执行的清除
     */
    public void clear() {
        // Leaves mInputEnabled as it is and does not notify the listener, unlike the clear done by
        // the runnable.
        removeCallbacks(mClearPatternRunnable);
        resetPattern();
    }

    private void resetPattern() {
        // Empties the pattern and lookup grid and returns to Correct mode, without touching
        // mInputEnabled or pending callbacks.
        mPattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mPatternDrawLookup[i][j] = false;
            }
        }
        mPatternDisplayMode = DisplayMode.Correct;
        mPatternInProgress = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 正方形
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // The smaller side is used so the grid gets square cells; 1080 by 1400 measures as 1080 by
        // 1080.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private float getSquareWidth() {
        // Each cell is a third of the padded width; 1080 wide with 30 padding on each side gives
        // cells of 340.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float getSquareHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float getCenterX(int column) {
        // Cell centre: column 2 with 340-px cells and 30 left padding gives 30 + 2.5 * 340 = 880.
        return getPaddingLeft() + (column + 0.5f) * getSquareWidth();
    }

    private float getCenterY(int row) {
        return getPaddingTop() + (row + 0.5f) * getSquareHeight();
    }

    /**
     * 返回 (x, y) 落在的圆点，没有时返回 -1
     */
    private int getHit(float pos, float offset, float square) {
        // Only the middle 60% of each cell counts: with 340-px cells at offset 30, cell 1 hits
        // from 30 + 340 + 68 = 438 to 642, so a point at 400 falls between dots and gives -1.
        float hitSize = square * HIT_FACTOR;
        for (int i = 0; i < 3; i++) {
            float hitStart = offset + square * i + (square - hitSize) / 2f;
            if (pos >= hitStart && pos <= hitStart + hitSize) {
                return i;
            }
        }
        return -1;
    }

    private void detectAndAddHit(float x, float y) {
        // Rows come from y and columns from x; a miss on either axis, or a dot already in the
        // pattern, adds nothing.
        int row = getHit(y, getPaddingTop(), getSquareHeight());
        int column = getHit(x, getPaddingLeft(), getSquareWidth());
        if (row < 0 || column < 0 || mPatternDrawLookup[row][column]) {
            return;
        }
        if (mPattern.isEmpty()) {
            // The first dot of a gesture marks the pattern in progress and fires onPatternStart
            // before the dot is added.
            mPatternInProgress = true;
            if (mOnPatternListener != null) {
                mOnPatternListener.onPatternStart();
            }
        }
        mPatternDrawLookup[row][column] = true;
        mPattern.add(new Cell(row, column));
        if (mOnPatternListener != null) {
            // The listener gets the live list, not a copy, so that list grows as more dots are
            // added.
            mOnPatternListener.onPatternCellAdded(mPattern);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInputEnabled || !isEnabled()) {
            // Returning false while input is off or the view is disabled lets the event go
            // elsewhere.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture cancels any pending Wrong clear, then starts from an empty grid.
                removeCallbacks(mClearPatternRunnable);
                resetPattern();
                detectAndAddHit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched intermediate points are checked as well, so a fast swipe does not skip
                // dots it passed between events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    detectAndAddHit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                detectAndAddHit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // The lift point can still add one last dot before the pattern is reported.
                detectAndAddHit(event.getX(), event.getY());
                mPatternInProgress = false;
                if (!mPattern.isEmpty() && mOnPatternListener != null) {
                    // The listener receives a copy, so later resets do not change the list it
                    // keeps.
                    mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Only a gesture that hit at least one dot is cleared and reported as cleared.
                if (mPatternInProgress) {
                    clearPattern();
                }
                break;
            default:
                break;
        }
        // Stored for every action so that the line end in onDraw follows the finger.
        mInProgressX = event.getX();
        mInProgressY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean wrong = mPatternDisplayMode == DisplayMode.Wrong;
        // Dot radius is 35% of a cell: 119 px for 340-px cells, with the inner dot a third of
        // that.
        float radius = Math.min(getSquareWidth(), getSquareHeight()) * 0.35f;

        // 连线
        if (!mPattern.isEmpty()) {
            mPath.reset();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell cell = mPattern.get(i);
                if (i == 0) {
                    mPath.moveTo(getCenterX(cell.column), getCenterY(cell.row));
                } else {
                    mPath.lineTo(getCenterX(cell.column), getCenterY(cell.row));
                }
            }
            if (mPatternInProgress) {
                mPath.lineTo(mInProgressX, mInProgressY);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mMovePathLineWidth);
            // The line takes the outer circle colours, not the arrow colours.
            mPaint.setColor(wrong ? mErrorOuterCircleColor : mTouchedOuterCircleColor);
            canvas.drawPath(mPath, mPaint);
        }

        // 外圆和内圆
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                boolean touched = mPatternDrawLookup[i][j];
                float cx = getCenterX(j), cy = getCenterY(i);
                mPaint.setStyle(Paint.Style.FILL);
                // The white fill goes first and covers the part of the line under each dot,
                // because the line was drawn before the dots.
                mPaint.setColor(Color.WHITE);
                canvas.drawCircle(cx, cy, radius, mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(2);
                // Untouched dots keep default colours in every mode; touched dots follow the Wrong
                // flag.
                mPaint.setColor(!touched ? mDefaultOuterCircleColor : wrong ? mErrorOuterCircleColor : mTouchedOuterCircleColor);
                canvas.drawCircle(cx, cy, radius, mPaint);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(!touched ? mDefaultInnerCircleColor : wrong ? mErrorInnerCircleColor : mTouchedInnerCircleColor);
                canvas.drawCircle(cx, cy, radius / 3f, mPaint);
            }
        }

        // 方向箭头：指向下一个圆点
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(wrong ? mErrorAspectArrowColor : mMoveAspectArrowColor);
        // One arrow per segment, drawn at the segment's start dot; a one-dot pattern draws none.
        for (int i = 0; i < mPattern.size() - 1; i++) {
            Cell from = mPattern.get(i), to = mPattern.get(i + 1);
            float cx = getCenterX(from.column), cy = getCenterY(from.row);
            // Angle in degrees from the start dot to the next one, measured from the positive x
            // axis; a move straight down gives 90, which turns the right-pointing triangle
            // downward.
            float angle = (float) Math.toDegrees(Math.atan2(getCenterY(to.row) - cy, getCenterX(to.column) - cx));
            mPath.reset();
            // A triangle pointing right, with its tip at 0.8 of the radius and its base at 0.55,
            // so it sits inside the outer circle.
            mPath.moveTo(cx + radius * 0.8f, cy);
            mPath.lineTo(cx + radius * 0.55f, cy - radius * 0.2f);
            mPath.lineTo(cx + radius * 0.55f, cy + radius * 0.2f);
            mPath.close();
            // Save and restore keep one arrow's rotation from affecting the next arrow.
            canvas.save();
            canvas.rotate(angle, cx, cy);
            canvas.drawPath(mPath, mPaint);
            canvas.restore();
        }
    }

    /**
     * 图案转为十六进制串：每个点一个字节 row * 3 + column，如 "00010204"
     *
     * @param encrypt 是否加密
     */
    public static String patternToString(List<Cell> pattern, boolean encrypt) {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : pattern) {
            // Each dot becomes its index row * 3 + column in two hex digits; top-left, top-middle,
            // centre gives "000104".
            sb.append(String.format("%02x", cell.row * 3 + cell.column));
        }
        return encrypt ? aesEncrypt(sb.toString()) : sb.toString();
    }

    /**
     * AES 加密，结果带 "encrypt_aes:" 前缀；已带前缀的原样返回，加密失败时也原样返回
     */
    public static String aesEncrypt(String data) {
        // Input that already has the prefix is returned as is, so encrypting twice does not nest.
        if (data.startsWith(ENCRYPT_PREFIX)) {
            return data;
        }
        try {
            // A fresh random 16-byte IV on each call makes the same pattern encrypt to a different
            // string each time, so compare decrypted values, not ciphertexts.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // 向量在前，密文在后
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            // NO_WRAP keeps the Base64 on one line and matches the flag aesDecryptData decodes
            // with.
            return ENCRYPT_PREFIX + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return data;
        }
    }

    /**
     * AES 解密；不带 "encrypt_aes:" 前缀的原样返回，解密失败时也原样返回
     */
    public static String aesDecryptData(String data) {
        if (!data.startsWith(ENCRYPT_PREFIX)) {
            return data;
        }
        try {
            // Layout is the 16-byte IV followed by the ciphertext, as aesEncrypt writes it.
            byte[] in = Base64.decode(data.substring(ENCRYPT_PREFIX.length()), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return data;
        }
    }

    /**
     * 图案中的一个点，行列相同即相等
     */
    public static class Cell {
        /**
         * Each is 0 to 2 when built by detectAndAddHit.
         */
        final int row;
        final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
        }

        @Override
        public int hashCode() {
            // The same index that patternToString writes, which differs for each of the nine
            // cells.
            return row * 3 + column;
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * Order of calls: onPatternStart, then onPatternCellAdded for each new dot, onPatternDetected
     * on finger up, and onPatternCleared after a cancel or the Wrong timeout.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }
}
