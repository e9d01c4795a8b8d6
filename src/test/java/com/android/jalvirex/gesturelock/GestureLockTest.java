/*
 * Robolectric tests that drive the gesture lock end to end. GestureLockManager starts the edit or
 * verify screen from a host activity, follow launches that screen from the recorded intent, and
 * draw sends real touch events to its LockPatternView. Assertions then read tips, indicator
 * lights, toasts, the stored preference and the listener's event log. setUp clears the manager
 * singleton and the static fields of both activities, because these persist between tests.
 * Patterns are stored per account under gesture_pwd_ plus the account, as two-digit cell indices
 * encrypted behind an encrypt_aes: prefix.
 */
package com.android.jalvirex.gesturelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.jalvirex.viewlibrary.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {
    /**
     * Phone-number-shaped so that the masked display 138****5678 can be checked.
     */
    private static final String ACCOUNT = "13812345678";
    /**
     * The preference key the manager uses for this account; another account maps to another key.
     */
    private static final String KEY = "gesture_pwd_" + ACCOUNT;
    private Activity mHost;
    private GestureLockManager mManager;
    private SharedPreferences mPref;
    /**
     * Each listener callback appends a short tag here, so tests compare the exact order of
     * callbacks.
     */
    private final List<String> mEvents = new ArrayList<String>();
    private final GestureLockManager.GestureListener mListener = new GestureLockManager.GestureListener() {
        public void onVerifySucceed() { mEvents.add("verifyOk"); }
        public void onVerifyFailed() { mEvents.add("verifyFailed"); }
        public void onClickUseOtherAccount() { mEvents.add("other"); }
        public void onClickForgetPassword() { mEvents.add("forget"); }
        public void setPatternLockSucceed() { mEvents.add("setOk"); }
        public void setPatternLockFailed() { mEvents.add("setFailed"); }
        public void onCancelGestureLock(boolean isCancel) { mEvents.add("cancel:" + isCancel); }
        public void onModifyGestureLock(boolean isModify) { mEvents.add("modify:" + isModify); }
    };

    @Before
    public void setUp() throws Exception {
        // Resetting the singleton makes getInstance build a fresh manager bound to this test's
        // host.
        Field instance = GestureLockManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Both activities keep callbacks and settings in static fields; clearing them keeps one
        // test's state out of the next.
        EditLockPatternActivity.mCallBack = null;
        VerifyLockPatternActivity.mCallBack = null;
        // Five attempts is the limit that the verify tests count down from.
        VerifyLockPatternActivity.mMaxVerifyCount = 5;
        VerifyLockPatternActivity.mUserImageBitmap = null;
        VerifyLockPatternActivity.mUserImagePath = null;
        // setup takes the host through create, start and resume, so it can start activities.
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        mManager = GestureLockManager.getInstance(mHost);
        mManager.setAccountName(ACCOUNT);
        // The manager's storage file; tests read and write patterns here directly.
        mPref = mHost.getSharedPreferences("lock_pattern", Context.MODE_PRIVATE);
    }

    /** 像系统一样启动宿主发出的页面 */
    private <T extends Activity> T follow(Class<T> cls) {
        // Consumes one recorded start, so a later follow or null check does not see it again.
        Intent intent = shadowOf(mHost).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Idling the main looper runs posted work before the test touches the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** 在真实视图上用手指画图案，cells 为 row * 3 + column */
    private static void draw(Activity activity, int... cells) {
        View view = activity.findViewById(R.id.lock_pattern_view);
        for (int i = 0; i < cells.length; i++) {
            // The first cell is a press and the rest are moves, so the view sees one continuous
            // stroke.
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, cells[i]);
        }
        // Releasing on the last cell ends the gesture, which is when the pattern is checked.
        touch(view, MotionEvent.ACTION_UP, cells[cells.length - 1]);
    }

    private static void touch(View view, int action, int cell) {
        long t = SystemClock.uptimeMillis();
        // Each touch hits the center of a cell: cell 5 is column 2, row 1, so x is 2.5/3 of the
        // width and y is 1.5/3 of the height.
        MotionEvent e = MotionEvent.obtain(t, t, action,
                (cell % 3 + 0.5f) * view.getWidth() / 3, (cell / 3 + 0.5f) * view.getHeight() / 3, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** 指示器九个点的点亮状态，如 "100010001" */
    private static String lit(LockPatternIndicator indicator) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Rows are read in order, so position row * 3 + column in the string matches the cell
        // number.
        for (boolean[] row : (boolean[][]) field(indicator, "mSelectedCell")) {
            for (boolean b : row) {
                sb.append(b ? '1' : '0');
            }
        }
        return sb.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String stored() {
        // An empty string means no pattern is stored for the account.
        return mPref.getString(KEY, "");
    }

    private void store(String pattern) {
        // Writes the pattern already encrypted, in the same form the edit screen saves, to prepare
        // the verify tests.
        mPref.edit().putString(KEY, LockPatternView.aesEncrypt(pattern)).commit();
    }

    @Test
    public void setPatternTooShortThenTwoMatchingDrawsStoresItEncrypted() throws Exception {
        // With these flag strings the screen shows the next button, hides back and draws the move
        // arrows transparent, as checked below.
        mManager.setGestureLock(mListener, "1", "1", "0");
        EditLockPatternActivity edit = follow(EditLockPatternActivity.class);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.next).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.back).getVisibility());
        View view = edit.findViewById(R.id.lock_pattern_view);
        assertEquals(Color.TRANSPARENT, field(view, "mMoveAspectArrowColor"));
        TextView tip = edit.findViewById(R.id.tv_tip);
        LockPatternIndicator indicator = edit.findViewById(R.id.lock_pattern_indicator);

        // Three cells are below the minimum, so nothing is recorded; four cells is the shortest
        // pattern accepted here.
        draw(edit, 0, 1, 2);
        assertEquals(edit.getString(R.string.set_lock_pattern_too_short), tip.getText().toString());
        assertEquals(Color.RED, tip.getCurrentTextColor());
        assertEquals(LockPatternView.DisplayMode.Wrong, field(view, "mPatternDisplayMode"));
        assertEquals("000000000", lit(indicator));

        // The first valid draw lights cells 0, 1, 2 and 5 on the indicator (111001000) but writes
        // nothing yet.
        draw(edit, 0, 1, 2, 5);
        assertEquals(edit.getString(R.string.set_lock_pattern_again), tip.getText().toString());
        assertEquals("111001000", lit(indicator));
        assertEquals("", stored());

        // The matching second draw saves the pattern encrypted; it decrypts to 00 01 02 05.
        draw(edit, 0, 1, 2, 5);
        assertTrue(stored().startsWith("encrypt_aes:"));
        assertEquals("00010205", LockPatternView.aesDecryptData(stored()));
        assertEquals(edit.getString(R.string.set_gesture_pwd_suc), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("setOk"), mEvents);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void mismatchShakesAndFailsThenResetStartsOver() throws Exception {
        // Without flags, both back and next are hidden.
        mManager.setGestureLock(mListener);
        EditLockPatternActivity edit = follow(EditLockPatternActivity.class);
        assertEquals(View.GONE, edit.findViewById(R.id.back).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.next).getVisibility());
        TextView tip = edit.findViewById(R.id.tv_tip);

        draw(edit, 0, 1, 2, 5);
        // Only the last cell differs, and that already counts as a mismatch and fires setFailed
        // once.
        draw(edit, 0, 1, 2, 4);
        assertEquals(edit.getString(R.string.set_lock_pattern_inconsistent), tip.getText().toString());
        assertEquals(Color.RED, tip.getCurrentTextColor());
        // An animation attached to the tip is the shake.
        assertNotNull(tip.getAnimation());
        assertEquals(Arrays.asList("setFailed"), mEvents);
        draw(edit, 0, 1, 2, 5); // input is disabled while the error shows
        assertEquals(Arrays.asList("setFailed"), mEvents);

        // Advancing the clock one second runs the delayed work, so the error state is over before
        // reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Reset brings back the first-draw prompt and clears the indicator.
        edit.findViewById(R.id.tv_reset).performClick();
        assertEquals(edit.getString(R.string.set_lock_pattern), tip.getText().toString());
        assertEquals("000000000", lit((LockPatternIndicator) edit.findViewById(R.id.lock_pattern_indicator)));

        draw(edit, 3, 4, 5, 6); // a first draw again, not compared with the old one
        assertEquals("", stored());
        draw(edit, 3, 4, 5, 6);
        assertEquals("03040506", LockPatternView.aesDecryptData(stored()));
        assertEquals(Arrays.asList("setFailed", "setOk"), mEvents);
    }

    @Test
    public void stateByAccountAndPlainPatternEncryptedWhenSetScreenOpens() {
        // No stored value for the account gives state "0".
        assertEquals("0", mManager.getPatternLockState());
        mManager.cancelGestureLock(mListener, "0", null, null);
        mManager.modifyGestureLock(mListener, "0", null, null);
        // With no pattern stored, neither cancel nor modify starts a screen.
        assertNull(shadowOf(mHost).getNextStartedActivity());

        // A plain, unencrypted pattern still counts as set (state "1").
        mPref.edit().putString(KEY, "00010204").commit();
        assertEquals("1", mManager.getPatternLockState());
        mManager.setGestureLock(mListener, null, null, null);
        // Opening the set screen encrypts the plain stored value in place.
        follow(EditLockPatternActivity.class);
        String encrypted = stored();
        assertTrue(encrypted.startsWith("encrypt_aes:"));
        assertEquals("00010204", LockPatternView.aesDecryptData(encrypted));
        mManager.startEditPattenLock("1");
        follow(EditLockPatternActivity.class);
        // Opening edit again leaves an already encrypted value unchanged, so it is not encrypted
        // twice.
        assertEquals(encrypted, stored());

        // Another account reads another key, which is empty.
        mManager.setAccountName("other");
        assertEquals("0", mManager.getPatternLockState());
    }

    @Test
    public void cancelAndModifyVerifyFirst() {
        store("00010204");
        // Cancel opens verify first; the right pattern clears the stored value and reports
        // cancel:true.
        mManager.cancelGestureLock(mListener, "0", null, null);
        VerifyLockPatternActivity verify = follow(VerifyLockPatternActivity.class);
        draw(verify, 0, 1, 2, 4);
        assertEquals(Arrays.asList("cancel:true"), mEvents);
        assertEquals("0", mManager.getPatternLockState());
        assertTrue(verify.isFinishing());

        store("00010204");
        // Modify verifies the old pattern and then opens edit, where two matching draws save the
        // new one.
        mManager.modifyGestureLock(mListener, "0", null, null);
        draw(follow(VerifyLockPatternActivity.class), 0, 1, 2, 4);
        EditLockPatternActivity edit = follow(EditLockPatternActivity.class);
        draw(edit, 6, 7, 8, 5);
        draw(edit, 6, 7, 8, 5);
        assertEquals(Arrays.asList("cancel:true", "modify:true"), mEvents);
        assertEquals("06070805", LockPatternView.aesDecryptData(stored()));
    }

    @Test
    public void verifyRightPatternWithMaskedAccountAndNoBack() {
        store("00010204");
        // A 20x10 bitmap set directly as the avatar.
        mManager.setUserImage(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        mManager.setGestureListener(mListener);
        mManager.startVerifyPatternLock(true, "1", null, true);
        VerifyLockPatternActivity verify = follow(VerifyLockPatternActivity.class);
        // The first three and last four digits stay: 13812345678 becomes 138****5678.
        assertEquals("138****5678", text(verify, R.id.tv_account));
        assertEquals(View.VISIBLE, verify.findViewById(R.id.back).getVisibility());
        assertEquals(View.VISIBLE, verify.findViewById(R.id.tv_forget_password).getVisibility());
        assertEquals(verify.getString(R.string.use_other_account_login), text(verify, R.id.tv_use_other_account));
        CircleThumbnail photo = verify.findViewById(R.id.account_large_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertNotNull(photo.getDrawable());
        verify.findViewById(R.id.back).performClick(); // show_account blocks back
        assertFalse(verify.isFinishing());

        draw(verify, 0, 1, 2, 4);
        assertEquals(Arrays.asList("verifyOk"), mEvents);
        assertEquals(verify.getString(R.string.unlock_pattern_suc), ShadowToast.getTextOfLatestToast());
        assertTrue(verify.isFinishing());
        // A successful verify keeps the pattern, so the state stays "1".
        assertEquals("1", mManager.getPatternLockState());
    }

    @Test
    public void lastAllowedFailureRemovesPattern() {
        store("00010204");
        mManager.setMaxVerifyCount(0); // ignored, 5 stays
        mManager.setGestureListener(mListener);
        mManager.startVerifyPatternLock(true, true);
        VerifyLockPatternActivity verify = follow(VerifyLockPatternActivity.class);
        String fail = verify.getString(R.string.unlock_pattern_fail);
        // For i = 1..4 a wrong draw leaves 5 - i attempts, e.g. 4 after the first; the failure
        // text is a format string that takes that count.
        for (int i = 1; i < 5; i++) {
            if (i == 3) { // reopened: the failures so far still count
                mManager.startVerifyPatternLock(true, true);
                verify = follow(VerifyLockPatternActivity.class);
            }
            // Wrong because the stored pattern ends in cell 4, not 5.
            draw(verify, 0, 1, 2, 5);
            assertEquals(String.format(fail, 5 - i), text(verify, R.id.tv_account));
            assertFalse(verify.isFinishing());
        }
        // The fifth wrong draw uses up the limit: the screen closes, the stored pattern is deleted
        // and only verifyFailed fires.
        draw(verify, 8, 7, 6, 3);
        assertTrue(verify.isFinishing());
        assertEquals("", stored());
        assertEquals(Arrays.asList("verifyFailed"), mEvents);
    }

    @Test
    public void otherAccountAndForgetPasswordInLoginAndNonLoginMode() {
        store("00010204");
        mManager.setGestureListener(mListener);
        mManager.startVerifyPatternLock(false, "0", null, true);
        VerifyLockPatternActivity verify = follow(VerifyLockPatternActivity.class);
        // In this mode back is hidden, yet the system back key still finishes the screen.
        assertEquals(View.GONE, verify.findViewById(R.id.back).getVisibility());
        verify.onBackPressed();
        assertTrue(verify.isFinishing());
        verify.findViewById(R.id.tv_use_other_account).performClick();
        // Use other account fires "other" but keeps the pattern.
        assertEquals("1", mManager.getPatternLockState());

        mManager.startVerifyPatternLock(false, "0", null, true);
        // Forget password removes the stored pattern and fires "forget".
        follow(VerifyLockPatternActivity.class).findViewById(R.id.tv_forget_password).performClick();
        assertEquals("", stored());
        assertEquals(Arrays.asList("other", "forget"), mEvents);

        store("00010204");
        // In this mode the account line shows a fixed prompt and the other-account button turns
        // into forget password; clicking it clears the pattern, closes the screen and fires
        // "forget".
        mManager.startVerifyPatternLock(true, false);
        verify = follow(VerifyLockPatternActivity.class);
        assertEquals("请输入密码", text(verify, R.id.tv_account));
        assertEquals(View.GONE, verify.findViewById(R.id.tv_forget_password).getVisibility());
        assertEquals(verify.getString(R.string.forget_gesture_pwd), text(verify, R.id.tv_use_other_account));
        verify.findViewById(R.id.tv_use_other_account).performClick();
        assertTrue(verify.isFinishing());
        assertEquals("", stored());
        assertEquals(Arrays.asList("other", "forget", "forget"), mEvents);
    }

    @Test
    public void verifyScreenNotStartedWhenAlreadyOnTop() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(mHost, VerifyLockPatternActivity.class);
        ActivityManager am = (ActivityManager) mHost.getSystemService(Context.ACTIVITY_SERVICE);
        // Fakes a running task whose top activity is the verify screen.
        shadowOf(am).setTasks(Collections.singletonList(task));
        mManager.startVerifyPatternLock();
        mManager.startVerifyPatternLock(true, "0", null, true);
        // Neither overload starts verify while it is already on top.
        assertNull(shadowOf(mHost).getNextStartedActivity());

        task.topActivity = new ComponentName(mHost, EditLockPatternActivity.class);
        mManager.startVerifyPatternLock();
        // With another screen on top, verify starts again and carries the manager's account as the
        // "account" extra.
        assertEquals(ACCOUNT, shadowOf(mHost).getNextStartedActivity().getStringExtra("account"));
    }

    @Test
    public void avatarFromLocalPathAndDownloadedFromHttp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG made with desktop ImageIO, used both as a local file and as an HTTP body.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] bytes = png.toByteArray();
        File file = File.createTempFile("avatar", ".png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        mManager.setUserImage(file.getPath());
        mManager.startVerifyPatternLock(true, "0", null, true);
        CircleThumbnail photo = follow(VerifyLockPatternActivity.class).findViewById(R.id.account_large_photo);
        // A local path is loaded by the time follow has returned.
        assertNotNull(photo.getDrawable());

        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            mManager.setUserImage("http://127.0.0.1:" + server.getAddress().getPort() + "/a.png");
            mManager.startVerifyPatternLock(true, "0", null, true);
            photo = follow(VerifyLockPatternActivity.class).findViewById(R.id.account_large_photo);
            // The download completes asynchronously, so the loop polls for up to five seconds and
            // idles the main looper each time, so that the posted result is applied.
            long end = System.currentTimeMillis() + 5000;
            while (photo.getDrawable() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(photo.getDrawable());
        } finally {
            // Stopping with zero delay keeps the server from outliving the test.
            server.stop(0);
        }
    }

    @Test
    public void indicatorLightsPatternCellsAndClears() throws Exception {
        LockPatternIndicator indicator = new LockPatternIndicator(mHost);
        // "000408" is cells 0, 4 and 8, the diagonal, which lights positions 1, 5 and 9 of the
        // string.
        indicator.setPatternPwd("000408");
        assertEquals("100010001", lit(indicator));
        // A new pattern replaces the old lights instead of adding to them.
        indicator.setPatternPwd("02");
        assertEquals("001000000", lit(indicator));
        indicator.clearLockPatternIndicator();
        assertEquals("000000000", lit(indicator));

        int most = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        indicator.measure(most, most);
        assertEquals(40, indicator.getMeasuredWidth()); // wrap_content stays at its 40 px
        indicator.layout(0, 0, 300, 150); // 100x50 cells, 40 px dots
        final List<Float> tops = new ArrayList<Float>();
        // A Canvas stub records the vertical translation of each dot bitmap instead of drawing it.
        indicator.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                float[] v = new float[9];
                matrix.getValues(v);
                tops.add(v[Matrix.MTRANS_Y]);
            }
        });
        // Each 50 px row centers a 40 px dot with 5 px above it, so the tops are 5, 55 and 105,
        // three per row.
        assertEquals(Arrays.asList(5f, 5f, 5f, 55f, 55f, 55f, 105f, 105f, 105f), tops);
    }
}
