/*
 * Sends the apply-for-video request, function 501301, when the scheduler calls handler. The target
 * address comes inside the parameter map under "url" and is removed so it is not sent as a field;
 * the other fields plus funcNo are posted, and the reply goes to the given listener.
 */
package com.jalvirex.fxc.trtc.requests;

import com.android.thinkive.framework.compatible.CallBack;
import com.android.thinkive.framework.compatible.MessageAction;
import com.android.thinkive.framework.network.ResponseListener;
import com.jalvirex.fxc.open.base.tools.NetWorkRequestCompat;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * @Desc 申请视频请求 funcNo:501301
 */
public class ApplyVideoRequest implements CallBack.SchedulerCallBack {

    private HashMap<String, String> mParameter;
    private ResponseListener<JSONObject> listener;

    public ApplyVideoRequest(HashMap<String, String> parameter, ResponseListener<JSONObject> listener) {
        this.mParameter = parameter;
        this.listener = listener;
    }

    @Override
    public void handler(MessageAction messageAction) {
        String url = mParameter.get("url");
        // Changes the caller's map in place, so a second handler call finds no url key and passes
        // null.
        mParameter.remove("url");
        mParameter.put("funcNo", "501301");
        NetWorkRequestCompat.request(url, mParameter, listener);
    }
}
