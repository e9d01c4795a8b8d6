package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the TRTC SDK's room client (LiteAVSDK_TRTC), whose native libraries and cloud
 * service can't be had here. It keeps the room's state (room entered, local preview and audio,
 * remote views, camera, encoder and beauty settings) and, as the service does, answers enterRoom
 * with onEnterRoom and exitRoom with onExitRoom, on the main thread. Remote users come through the listener's
 * onUserVideoAvailable, as the service would report them.
 */
public class TRTCCloud {

    private static TRTCCloud sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TRTCCloudListener mListener;
    private TRTCCloudDef.TRTCParams mParams;
    private boolean mInRoom;
    private boolean mFrontCamera = true;
    private boolean mLocalAudio;
    private TXCloudVideoView mLocalView;
    private final Map<String, TXCloudVideoView> mRemoteViews = new HashMap<>();
    private TRTCCloudDef.TRTCVideoEncParam mEncParam;
    private final TXBeautyManager mBeautyManager = new TXBeautyManager();

    private TRTCCloud() {
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCloud();
        }
        return sInstance;
    }

    public static synchronized void destroySharedInstance() {
        if (sInstance != null) {
            sInstance.mListener = null;
            sInstance = null;
        }
    }

    public void setListener(TRTCCloudListener listener) {
        mListener = listener;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        mParams = params;
        mInRoom = true;
        final long start = SystemClock.elapsedRealtime();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    // This stub always reports success, with at least 1 ms; the real SDK reaches
                    // the cloud service and gives a negative error code here when entering fails.
                    mListener.onEnterRoom(Math.max(1, SystemClock.elapsedRealtime() - start));
                }
            }
        });
    }

    public void exitRoom() {
        for (TXCloudVideoView view : mRemoteViews.values()) {
            view.setUserId(null);
        }
        mRemoteViews.clear();
        if (!mInRoom) {
            return;
        }
        mInRoom = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 0: 主动调用 exitRoom 退房
                if (mListener != null) {
                    mListener.onExitRoom(0);
                }
            }
        });
    }

    public void startLocalAudio() {
        mLocalAudio = true;
    }

    public void stopLocalAudio() {
        mLocalAudio = false;
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        mFrontCamera = frontCamera;
        mLocalView = view;
        // This only records the view and tags it with the user ID; the real SDK opens the camera
        // and draws the preview into it.
        view.setUserId(mParams != null ? mParams.userId : null);
    }

    public void stopLocalPreview() {
        if (mLocalView != null) {
            mLocalView.setUserId(null);
            mLocalView = null;
        }
    }

    public void switchCamera() {
        mFrontCamera = !mFrontCamera;
    }

    public void startRemoteView(String userId, TXCloudVideoView view) {
        mRemoteViews.put(userId, view);
        view.setUserId(userId);
    }

    public void stopRemoteView(String userId) {
        TXCloudVideoView view = mRemoteViews.remove(userId);
        if (view != null) {
            view.setUserId(null);
        }
    }

    public TXBeautyManager getBeautyManager() {
        return mBeautyManager;
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        mEncParam = param;
    }
}
