/*
 * Opens TrtcVideoActivity with loginName, roomId and userSign extras and a TRTC_APPID set in
 * ConfigManager's item properties. It then reads mParams, mInRoom and mListener from the TRTCCloud
 * shared instance through reflection. The tests check room entry, which user each video view
 * shows, the camera switch, hang-up, loss of the remote video, and the fallback when the app id is
 * not numeric. Each test destroys its controller at the end.
 */
package com.jalvirex.fxc.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.android.thinkive.framework.config.ConfigManager;
import com.android.thinkive.framework.message.MessageManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class TrtcVideoActivityTest {
    /**
     * Held so each test can destroy its activity once it has finished checking.
     */
    private ActivityController<TrtcVideoActivity> mController;
    private TRTCCloud mCloud;

    private TrtcVideoActivity open(String appId) {
        Properties item = ReflectionHelpers.getField(ConfigManager.getInstance(), "mItem");
        // Stored as a string; the nonNumericAppIdKeepsConstant test shows that "abc" falls back to
        // Constant.SDKAPPID.
        item.setProperty("TRTC_APPID", appId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrtcVideoActivity.class)
                .putExtra("loginName", "u1").putExtra("roomId", 1234).putExtra("userSign", "sig1");
        mController = Robolectric.buildActivity(TrtcVideoActivity.class, intent).setup();
        // Runs work posted during setup so the room has been entered before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The test relies on sharedInstance returning the same object the activity set up.
        mCloud = TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication());
        return mController.get();
    }

    /** Plays the remote user as the service would report it. */
    private void remoteVideo(boolean available) {
        // Calls the listener the activity registered, as if user "staff" had turned video on or
        // off.
        TRTCCloudListener listener = ReflectionHelpers.getField(mCloud, "mListener");
        listener.onUserVideoAvailable("staff", available);
    }

    private static TXCloudVideoView view(TrtcVideoActivity a, int id) {
        return (TXCloudVideoView) a.findViewById(id);
    }

    @Test
    public void entersRoomShowsVideosAndReportsClose() {
        WebView page = new WebView(RuntimeEnvironment.getApplication());
        MessageManager.getInstance().setPage(page);
        TrtcVideoActivity a = open("1400000001");
        TRTCCloudDef.TRTCParams p = ReflectionHelpers.getField(mCloud, "mParams");
        // Built from the TRTC_APPID property and the three intent extras.
        assertEquals("1400000001/u1/1234/sig1", p.sdkAppId + "/" + p.userId + "/" + p.roomId + "/" + p.userSig);
        assertTrue((Boolean) ReflectionHelpers.getField(mCloud, "mInRoom"));
        assertEquals("u1", view(a, R.id.fxc_kh_two_way_sv_local).getUserId());
        remoteVideo(true);
        assertEquals("staff", view(a, R.id.fxc_kh_two_way_sv_remote).getUserId());

        View switchCamera = a.findViewById(R.id.fxc_kh_two_way_btn_switch_camera);
        View head = a.findViewById(R.id.iv_video_head_rect);
        // The first click selects the button and shows the head frame; the second click undoes
        // both.
        switchCamera.performClick();
        assertTrue(switchCamera.isSelected() && head.getVisibility() == View.VISIBLE);
        switchCamera.performClick();
        assertFalse(switchCamera.isSelected() || head.getVisibility() == View.VISIBLE);

        a.findViewById(R.id.fxc_kh_two_way_hold_down).performClick();
        assertTrue(a.isFinishing());
        // The close report is only seen after destroy and an idle. The page's URL then contains
        // 60051, the room has been left, and the local view has no user bound.
        mController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("60051"));
        assertFalse((Boolean) ReflectionHelpers.getField(mCloud, "mInRoom"));
        assertNull(view(a, R.id.fxc_kh_two_way_sv_local).getUserId());
    }

    @Test
    public void remoteVideoLostCloses() {
        TrtcVideoActivity a = open("1400000001");
        remoteVideo(true);
        // When the remote video turns off, the remote view is unbound and the activity finishes.
        remoteVideo(false);
        assertNull(view(a, R.id.fxc_kh_two_way_sv_remote).getUserId());
        assertTrue(a.isFinishing());
        mController.pause().stop().destroy();
    }

    @Test
    public void nonNumericAppIdKeepsConstant() {
        open("abc");
        TRTCCloudDef.TRTCParams p = ReflectionHelpers.getField(mCloud, "mParams");
        assertEquals(Constant.SDKAPPID, p.sdkAppId);
        mController.pause().stop().destroy();
    }
}
