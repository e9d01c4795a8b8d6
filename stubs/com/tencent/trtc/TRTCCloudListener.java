package com.tencent.trtc;

import android.os.Bundle;

/**
 * Stand-in for the TRTC SDK's event listener (LiteAVSDK_TRTC): TRTCCloud calls it on the main
 * thread; each method does nothing until overridden.
 */
public abstract class TRTCCloudListener {

    public void onError(int errCode, String errMsg, Bundle extraInfo) {
    }

    /**
     * result > 0: milliseconds taken to enter; result < 0: the error code of a failed enter.
     */
    public void onEnterRoom(long result) {
    }

    public void onExitRoom(int reason) {
    }

    public void onUserVideoAvailable(String userId, boolean available) {
    }

    public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
    }
}
