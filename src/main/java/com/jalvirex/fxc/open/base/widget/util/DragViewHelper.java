/*
 * Lets the user drag a view around inside a fixed-size area and tells an optional listener whether
 * a drag is in progress. It is set up as a chain: create(), from(), dragArea(), optionally
 * setListener() and setEnable(), then build(), which checks the setup and installs the helper as
 * the view's touch listener. On each touch, onTouch stores where the finger pressed inside the
 * view. Moves beyond a small threshold shift the view's layout bounds by the finger's offset, kept
 * inside 0..areaWidth and 0..areaHeight. Lifting or cancelling the touch clears the drag flag.
 */
package com.jalvirex.fxc.open.base.widget.util;

import android.view.MotionEvent;
import android.view.View;

import java.util.Objects;

/**
 * description：拖动view的helper
 */
public class DragViewHelper implements View.OnTouchListener{

    private View targetView;
    /**
     * Press point in the view's own coordinates; since the view then moves with the finger, each
     * move is measured against this point, not the previous move.
     */
    private float downX;
    private float downY;
    /**
     * Compared against layout() bounds, so these are in parent coordinates and the area starts at
     * 0,0.
     */
    private int  areaWidth;//拖动区域的宽
    private int  areaHeight;//拖动区域的高

    private boolean enable = true;//是否允许view被拖动
    /**
     * Set true only once a move passes the threshold in onTouch.
     */
    private boolean isDrag = false;//是否正在拖动的标志

    private DragViewListener listener;

    /**
     * Instances come only from create().
     */
    private DragViewHelper() {

    }

    /**
     * 指定需要拖拽的view
     */
    public   DragViewHelper from(View targetView){
        this.targetView = targetView;
        return this;
    }


    /**
     * 设置拖拽区域的宽高，调用 build() 之前必须设置
     */
    public  DragViewHelper dragArea(int width  ,  int height){
        areaWidth = width;
        areaHeight = height;
        return this;
    }

    /**
     * Call after from() and dragArea(); a missing view throws NullPointerException, a width or
     * height of 0 or less throws IllegalArgumentException. The listener and enable flag are read
     * per event, so they may change later.
     */
    public DragViewHelper build(){

        //targetView是必须设置的
        Objects.requireNonNull(targetView,"targetView is null");

        //如果没有设置拖动区域的宽高，则抛出异常
        if(areaWidth <= 0 || areaHeight <= 0 ){
            throw  new IllegalArgumentException("areaWidth and areaHeight mast be > 0");
        }

        targetView.setOnTouchListener(this);

        return  this;
    }


    public boolean isEnable() {
        return enable;
    }

    public boolean isDrag() {
        return isDrag;
    }

    public DragViewHelper setListener(DragViewListener listener) {
        this.listener = listener;
        return this;
    }


    public  DragViewHelper setEnable(boolean enable){
        this.enable = enable;
        return this;
    }

    public  static DragViewHelper create(){
        return new DragViewHelper();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        /**
         * 如果不可用，则跳过
         */
        if (!isEnable()) {
            // Returning false leaves the event unconsumed, so the view's own handling sees it.
            return false;
        }
         int action = event.getAction();
        switch (action) {
            /**
             * 按下的时候记录状态
             */
            case MotionEvent.ACTION_DOWN:
                isDrag = false;
                // Reported on every press, so a listener can receive the same value repeatedly.
                notifyDragState(false);
                downX = event.getX();
                downY = event.getY();
                break;

            /**
             *  移动的时候，产生拖动的效果
             */
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();//相对于自身的坐标
                float moveY = event.getY();
                float deltaX = moveX - downX;
                float deltaY = moveY - downY;

                /**
                 * 控制一下灵敏度
                 */
                if (!(Math.abs(deltaX) > 10) && !(Math.abs(deltaY) > 10)) {
                    // Example: a press at x 20 followed by a move to x 28 with a y change under 10
                    // is consumed without moving; x 31 moves the view.
                    return true;
                }
                int width = getViewWidth();
                int height = getViewHeight();
                isDrag = true;
                notifyDragState(true);
                // Example: left 100, deltaX 15 gives l 115 and r 115 plus the width.
                int l = (int) (getViewLeft() + deltaX);
                int r = l + width;
                int t = (int) (getViewTop() + deltaY);
                int b = t + height;
                //判断边界
                if (l < 0) {
                    l = 0;
                    r = l + width;
                } else if (r >  areaWidth) {
                    r = areaWidth ;
                    l = r - width;
                }

                if (t < 0) {
                    t = 0;
                    b = t + height;
                } else if (b > areaHeight ) {
                    b = areaHeight ;
                    t = b - height;
                }

                targetView.layout(l, t, r, b);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                targetView.setPressed(false);
                isDrag = false;
                notifyDragState(false);
                break;

        }
        // Also consumes the press, which is what keeps the following moves coming here.
        return true;
    }



    private void notifyDragState(boolean drag) {
        if(listener != null){
            listener.onDragChanged(drag);
        }
    }

    /**
     * Uses measured sizes, so the view must have been measured before dragging.
     */
    private int getViewHeight() {
        return targetView.getMeasuredHeight();
    }

    private int getViewWidth() {
        return targetView.getMeasuredWidth();
    }


    private float getViewLeft() {
        return targetView.getLeft();
    }

    private float getViewTop() {
        return targetView.getTop();
    }


    public interface  DragViewListener{
        void onDragChanged(boolean isDrag);
    }
}
