/*
 * Checks DragViewHelper on a 100×100 view laid out at the origin. It sends made-up touch events
 * through dispatchTouchEvent and reads the view's bounds and the listener's calls after each one;
 * a second test checks what build() rejects.
 */
package com.jalvirex.fxc.open.base.widget.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DragViewHelperTest {

    /**
     * Each onDragChanged value, in call order.
     */
    private final List<Boolean> log = new ArrayList<>();

    private void touch(View v, int action, float x, float y) {
        // The coordinates are relative to the view; down time, event time and meta state are all
        // 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private String bounds(View v) {
        return v.getLeft() + "," + v.getTop() + "," + v.getRight() + "," + v.getBottom();
    }

    @Test
    public void dragsInsideTheAreaPastTenPixels() {
        View v = new View(RuntimeEnvironment.getApplication());
        v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 100, 100);
        DragViewHelper.create().from(v).dragArea(300, 400).setListener(new DragViewHelper.DragViewListener() {
            public void onDragChanged(boolean isDrag) { log.add(isDrag); }
        }).build();

        touch(v, MotionEvent.ACTION_DOWN, 50, 50);
        // A move of (10, -5) from the down point leaves the bounds unchanged.
        touch(v, MotionEvent.ACTION_MOVE, 60, 45);
        assertEquals("0,0,100,100", bounds(v));
        // Offset (30, 40) from the down point moves the view to 30,40 and so to 130,140 on the far
        // side.
        touch(v, MotionEvent.ACTION_MOVE, 80, 90);
        assertEquals("30,40,130,140", bounds(v));
        // The view is held inside the 300×400 area: right edge 300, bottom 400, so left 200 and
        // top 300.
        touch(v, MotionEvent.ACTION_MOVE, 1000, 1000);
        assertEquals("200,300,300,400", bounds(v));
        // A large negative move stops at the area's origin.
        touch(v, MotionEvent.ACTION_MOVE, -1000, -1000);
        assertEquals("0,0,100,100", bounds(v));
        touch(v, MotionEvent.ACTION_UP, 0, 0);
        // Five calls, starting and ending with false; the three true values match the three moves
        // that shifted the view.
        assertEquals(Arrays.asList(false, true, true, true, false), log);
    }

    @Test
    public void buildRefusesMissingViewOrArea() {
        try {
            // Without from() there is no target view, and build() throws a NullPointerException
            // with this message.
            DragViewHelper.create().dragArea(1, 1).build();
            fail();
        } catch (NullPointerException e) {
            assertEquals("targetView is null", e.getMessage());
        }
        try {
            // An area with zero height is refused with an IllegalArgumentException.
            DragViewHelper.create().from(new View(RuntimeEnvironment.getApplication())).dragArea(10, 0).build();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
