/*
 * Runs a one-to-one video call screen. On creation it binds the views, reads the user id, room id
 * and signature from the launching intent, gets the shared TRTC cloud instance, and enters the
 * room with local audio, camera preview and fixed encoder settings. A nested listener shows the
 * remote user's video when it becomes available and closes the screen when that video stops.
 * Closing the screen, by the hang-up text or from the remote side, reaches onDestroy, which posts
 * a result message for the H5 side and then leaves the room and releases the shared instance.
 */
package com.jalvirex.fxc.trtc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.thinkive.framework.config.ConfigManager;
import com.android.thinkive.framework.message.AppMessage;
import com.android.thinkive.framework.message.MessageManager;
import com.jalvirex.fxc.open.base.OpenAcBaseActivity;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class TrtcVideoActivity extends AppCompatActivity {

    private TXCloudVideoView mLocalPreviewView;
    private TXCloudVideoView mRemotePreviewView;
    private TextView tvHoldDown;
    private ImageView ivHeadRect;
    private Button btnSwitchCamera;
    /**
     * Starts true, so the first preview uses the front camera; switchCamera later sets it from the
     * button's selected flag.
     */
    private boolean mIsFrontCamera = true;

    private String mUserId;
    private String mUserSign;
    private int mRoomId;
    /**
     * Collects the text of custom command messages from the room, one line per non-empty message.
     */
    private StringBuilder stringBuilder = new StringBuilder();
    private TRTCCloud mTRTCCloud;
    /**
     * Default app id, replaced in initData only when the TRTC_APPID config item parses as an
     * integer.
     */
    private int SDKAppId = Constant.SDKAPPID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fxc_kh_trtc_activity_video);
        // initView must run first because initData attaches click listeners to the views, and
        // initData must run before enterRoom because it creates mTRTCCloud and fills the room
        // fields.
        initView();
        initData();
        enterRoom();
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getStringExtra("loginName") != null) {
                mUserId = intent.getStringExtra("loginName");
            }
            // A missing roomId extra yields -1, which enterRoom passes on unchanged.
            mRoomId = intent.getIntExtra("roomId", -1);
            if (intent.getStringExtra("userSign") != null) {
                mUserSign = intent.getStringExtra("userSign");
            }
        }

        String sdkAppId = ConfigManager.getInstance().getItemConfigValue("TRTC_APPID");
        // If the item is empty the constant stays; if it is non-numeric, for example "abc", the
        // NumberFormatException is printed and the constant also stays.
        if(!TextUtils.isEmpty(sdkAppId)){
            try {
                SDKAppId = Integer.valueOf(sdkAppId).intValue();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        tvHoldDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which leaves the room.
                finish();
            }
        });
        btnSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        mTRTCCloud = TRTCCloud.sharedInstance(getApplicationContext());
        mTRTCCloud.setListener(new TRTCCloudImplListener(this));

    }

    private void initView() {
        mRemotePreviewView = (TXCloudVideoView) findViewById(R.id.fxc_kh_two_way_sv_remote);
        mLocalPreviewView = (TXCloudVideoView) findViewById(R.id.fxc_kh_two_way_sv_local);
        tvHoldDown = (TextView) findViewById(R.id.fxc_kh_two_way_hold_down);
        btnSwitchCamera = (Button) findViewById(R.id.fxc_kh_two_way_btn_switch_camera);
        ivHeadRect = (ImageView) findViewById(R.id.iv_video_head_rect);
    }

    /**
     * Switches the camera in the SDK and toggles the button's selected state, taking the old
     * selected flag as the new front-camera flag. With the button unselected (false),
     * mIsFrontCamera becomes false, the button becomes selected and the head frame overlay is
     * shown; the next press reverses this and hides the overlay.
     */
    private void switchCamera() {
        mTRTCCloud.switchCamera(); //切换前后摄像头
        final boolean oldIsSelected = btnSwitchCamera.isSelected();
        mIsFrontCamera = oldIsSelected;
        btnSwitchCamera.setSelected(!oldIsSelected);
        if (mIsFrontCamera) {
            ivHeadRect.setVisibility(View.GONE);
        } else {
            ivHeadRect.setVisibility(View.VISIBLE);
        }
    }

    private class TRTCCloudImplListener extends TRTCCloudListener {

        /**
         * Weak reference to the activity, checked before the remote stream is bound to its view.
         */
        private WeakReference<TrtcVideoActivity> weakReference;

        TRTCCloudImplListener(TrtcVideoActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void onUserVideoAvailable(final String userId, final boolean available) {
            super.onUserVideoAvailable(userId, available);
            // When available is true the remote stream is bound to the remote view; when it is
            // false that rendering stops and the screen closes, which ends the call.
            if (available) {
                refreshRemoteVideoViews(userId);
            } else {
                mTRTCCloud.stopRemoteView(userId);
                finish();
            }
        }

        private void refreshRemoteVideoViews(String userId) {
            if (weakReference.get() != null) {
                mTRTCCloud.startRemoteView(userId, weakReference.get().mRemotePreviewView);
            }
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdId, int seq, byte[] message) {
            super.onRecvCustomCmdMsg(userId, cmdId, seq, message);
            // Decodes with the platform default charset, and empty messages are skipped.
            String data = new String(message);
            if (!TextUtils.isEmpty(data)) {
                stringBuilder.append(data).append("\n");
            }
        }

        @Override
        public void onExitRoom(int reason) {
            super.onExitRoom(reason);
            Toast.makeText(TrtcVideoActivity.this, "onExitRoom", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            super.onError(errCode, errMsg, extraInfo);
            Toast.makeText(TrtcVideoActivity.this, "onError: " + errMsg + "[" + errCode + "]", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onEnterRoom(long result) {
            super.onEnterRoom(result);
        }
    }


    /**
     * Joins in the video-call scene with the id, room and signature that initData read. It then
     * starts local audio and preview before it sets the beauty filter and the encoder: 640x360 in
     * portrait mode, 15 fps, 550 kbps.
     */
    private void enterRoom() {
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = SDKAppId;
        params.userId = mUserId;
        params.roomId = mRoomId;/*房间号码*/
        params.userSig = mUserSign;/* userSig为用户登录凭证*/
        mTRTCCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        mTRTCCloud.startLocalAudio();/*开启本地音频发流*/
        mTRTCCloud.startLocalPreview(mIsFrontCamera, mLocalPreviewView);/*开启本地画面采集并显示到界面上*/
        TXBeautyManager manager = mTRTCCloud.getBeautyManager();
        manager.setBeautyStyle(TXBeautyManager.BEAUTY_STYLE_NATURE);
        manager.setBeautyLevel(5);
        manager.setWhitenessLevel(1);

        //设置推流编码参数
        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        encParam.videoResolution = TRTCCloudDef.VIDEO_RESOLUTION_640_360;
        encParam.videoFps = 15;
        encParam.videoBitrate = 550;
        encParam.videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        mTRTCCloud.setVideoEncoderParam(encParam);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The result message is posted before the room is left.
        sendMessageToH5();
        exitRoom();
    }

    /**
     * Stops local audio and preview, leaves the room, and detaches the listener so no more
     * callbacks reach this activity, then destroys the shared instance. A second call would fail
     * because mTRTCCloud is null afterwards.
     */
    private void exitRoom() {
        mTRTCCloud.stopLocalAudio();
        mTRTCCloud.stopLocalPreview();
        mTRTCCloud.exitRoom();
        if (mTRTCCloud != null) {
            mTRTCCloud.setListener(null);
        }
        mTRTCCloud = null;
        TRTCCloud.destroySharedInstance();
    }

    /**
     * Sends an empty JSON object under the MSG_RESULT_TO_H5 id through the framework's message
     * manager.
     */
    private void sendMessageToH5() {
        AppMessage message = new AppMessage(
                OpenAcBaseActivity.MSG_RESULT_TO_H5,
                new JSONObject());
        MessageManager.getInstance().sendMessage(message);
    }

}
