/*
 * Queries the video result, function 501546. When the scheduler calls handler, funcNo is added to
 * the caller's parameter map, which is posted through the request overload that takes no explicit
 * URL, and the reply goes to the given listener.
 */
package com.jalvirex.fxc.trtc.requests;

import com.android.thinkive.framework.compatible.CallBack;
import com.android.thinkive.framework.compatible.MessageAction;
import com.android.thinkive.framework.network.ResponseListener;
import com.jalvirex.fxc.open.base.tools.NetWorkRequestCompat;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * @Desc 视频结果查询 funcNo:501546
 */
public class VideoResultQueryRequest implements CallBack.SchedulerCallBack {

    private HashMap<String, String> parameter;
    private ResponseListener<JSONObject> responseListener;

    public VideoResultQueryRequest(HashMap<String, String> parameter, ResponseListener<JSONObject> responseListener) {
        this.parameter = parameter;
        this.responseListener = responseListener;
    }

    @Override
    public void handler(MessageAction messageAction) {
        // Writes into the caller's own map and replaces any funcNo value already there.
        parameter.put("funcNo", "501546");
        NetWorkRequestCompat.request(parameter, responseListener);
    }
}
