/*
 * Turns statistic events from the video-witness, liveness-detection and one-way-video flows into
 * HTTP uploads to the URL given in each event's params. onEvent first tries handleWitnessEvent and
 * stops if that uploaded; otherwise handleLiveEvent gets a turn. Each handler picks an event code,
 * message, result and duration from the event type and the params' errorNo and event_err values.
 * It merges them with a string copy of the params and hands them to uploadEvent. Start events only
 * stamp times in durationTimeCache, which a later end event consumes through getEventDurationTime.
 * The first server reply supplies an eventFlowNo that later uploads carry.
 */
package com.jalvirex.fxc.open.base.common;

import android.text.TextUtils;

import com.android.thinkive.framework.network.NetChannelType;
import com.android.thinkive.framework.network.NetContentType;
import com.android.thinkive.framework.network.NetWorkService;
import com.android.thinkive.framework.network.ResponseListener;
import com.android.thinkive.framework.network.TkBusinessType;
import com.android.thinkive.framework.network.http.HttpRequestBean;
import com.jalvirex.fxc.open.base.tools.MyLogger;
import com.jalvirex.fxc.open.base.tools.NetWorkRequestCompat;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 默认的事件处理器
 */

public class DefaultStatisticEventHandler implements IStatisticEventHandler  {

    private static final String TAG = DefaultStatisticEventHandler.class.getSimpleName();

    /**
     * Start timestamps in milliseconds, keyed by video_queue_start, video_connect_start or
     * video_live_start; an entry lives from its start event until the first end event that reads
     * it through getEventDurationTime.
     */
    private Map<String, Long> durationTimeCache = new HashMap<>();

    /**
     * Flow number taken from the data object of the first upload reply that carries a non-empty
     * one; it stays null until then, so earlier events go out without a value, and once set it is
     * not replaced.
     */
    private String mEventFlowNo;

    @Override
    public void onEvent(StatisticEvent event, Map<String,?> params ) {
        MyLogger.i(TAG, "onEvent : " + event+", params = "+params);
        // Both handlers dereference params and switch on event, so null input is dropped here
        // without any upload.
        if(params == null || event == null) return;
        // A true return means the event was uploaded, so the live handler is skipped and one event
        // is not sent twice.
        if( handleWitnessEvent(event,params)) return;

        if( handleLiveEvent(event,params) );

    }

    /**
     * 处理视频见证事件
     */
    public boolean handleWitnessEvent(StatisticEvent event, Map<String,?> params ) {

        // Without an eventUrl nothing can be sent, so false passes the event on to
        // handleLiveEvent, which applies the same check.
        String eventUrl = (String) params.get("eventUrl");
        if( eventUrl == null ) return false ;

        // These defaults hold unless a case overrides them; when a case leaves eventNo empty
        // (unlisted events, a repeated queue start, queue success, an unmapped one-way-video
        // errorNo), nothing is uploaded and false is returned.
        String witnessType = "0";
        String eventResult = "1";
        String eventType = "video_connect";
        String durationTime = "";
        String eventMsg = "";
        String eventNo = "";
        switch (event) {

            case      VIDEO_WITNESS_QUEUE_HOLD_DOWN:{ //排队点击取消
                String errorNo = (String) params.get("errorNo");
                String event_err = (String) params.get("event_err");
                // errorNo -10 selects code 01003 and anything else, null included, selects 01002;
                // a non-empty event_err replaces the fallback text in both branches.
                if("-10".equals(errorNo)){ //无坐席在线
                    eventNo = "01003";
                    eventMsg = TextUtils.isEmpty(event_err) ? "无坐席在线" : event_err;
                }else{
                    eventNo = "01002";
                    eventMsg = TextUtils.isEmpty(event_err) ? "用户取消排队" : event_err;
                }
                eventType = "video_queue";
                eventResult = "0";
                // Consumes the queue start stamp: a start at 1000 ms and a cancel at 4500 ms give
                // durationTime 3500, and the stamp is removed so the next queue start records
                // afresh.
                durationTime = getEventDurationTime("video_queue_start");
                break;
            }
            case      VIDEO_WITNESS_QUEUE_START:{ //加入排队
                // Only the first start while no stamp is pending is reported; a repeat before a
                // cancel or error leaves eventNo empty, uploads nothing and keeps the older stamp.
                if(!durationTimeCache.containsKey("video_queue_start")){
                    eventNo = "01001";
                    durationTimeCache.put("video_queue_start", System.currentTimeMillis());
                    eventMsg = TextUtils.isEmpty((String) params.get("event_err")) ? "用户加入排队" : (String) params.get("event_err");
                    // An empty eventType is still put into the payload, because only eventResult,
                    // durationTime and eventMsg are skipped when empty.
                    eventType = "";
                }
                break;
            }
            case      VIDEO_WITNESS_QUEUE_ERROR:{ //排队异常
                eventNo = "01004";
                eventMsg = TextUtils.isEmpty((String) params.get("event_err")) ? "排队异常" : (String) params.get("event_err");
                durationTime = getEventDurationTime("video_queue_start");
                eventType = "video_queue";
                eventResult = "0";
                break;
            }
            case      VIDEO_WITNESS_QUEUE_SUCCEED:{ //排队成功，进入视频
                // Stamps the connect phase for the later connect cancel, error or success; eventNo
                // stays empty, so this event itself is not uploaded.
                durationTimeCache.put("video_connect_start", System.currentTimeMillis());
                break;
            }


            case      VIDEO_WITNESS_CONNECT_HOLD_DOWN:{ //连接-点击挂断
                eventNo = "02003";
                eventMsg = TextUtils.isEmpty((String) params.get("event_err")) ? "用户取消视频" : (String) params.get("event_err");
                durationTime = getEventDurationTime("video_connect_start");
                eventType = "video_connect";
                eventResult = "0";
                break;
            }
            case      VIDEO_WITNESS_CONNECT_ERROR:{ //连接异常
                String errorNo = (String) params.get("errorNo");
                String event_err = (String) params.get("event_err");
                eventNo = "02003";
                // errorNo -3 and -4 share one fallback text and -5 has another; for other codes
                // event_err is used unchanged, and if it is null or empty no eventMsg key is sent.
                if("-4".equals(errorNo)||"-3".equals(errorNo)){
                    eventMsg = TextUtils.isEmpty(event_err) ? "用户连接异常" : event_err;
                }else if("-5".equals(errorNo)){
                    eventMsg = TextUtils.isEmpty(event_err) ? "用户连接超时" : event_err;
                }else{
                    eventMsg = event_err;
                }
                durationTime = getEventDurationTime("video_connect_start");
                eventType = "video_connect";
                eventResult = "0";
                break;
            }
            case      VIDEO_WITNESS_CONNECT_SUCCESS:{ //连接成功，进入视频
                eventNo = "02003";
                eventMsg = TextUtils.isEmpty((String) params.get("event_err")) ? "用户连接结果成功" : (String) params.get("event_err");
                durationTime = getEventDurationTime("video_connect_start");
                eventType = "video_connect";
                eventResult = "1";
                break;
            }


            case      VIDEO_WITNESS_ROOM_START:{ //开始视频
                eventNo = "03001";
                eventMsg = TextUtils.isEmpty((String) params.get("event_err")) ? "用户开始视频" : (String) params.get("event_err");
                durationTime = "";
                eventType = "video_witness";
                eventResult = "1";
                break;
            }
            case      VIDEO_WITNESS_ROOM_HOLD_DOWN:{
                eventNo = "02003";
                eventMsg = TextUtils.isEmpty((String) params.get("event_err")) ? "用户挂断视频（点击挂断）" : (String) params.get("event_err");
                durationTime = "";
                eventType = "video_witness";
                eventResult = "0";
                break;
            }
            case      VIDEO_WITNESS_ROOM_SUCCESS:{
                eventNo = "04001";
                String errorNo = (String) params.get("errorNo");
                eventMsg = (String) params.get("event_err");
                eventResult = "1";
                durationTime = "";
                eventType = "video_witness";
                break;
            }
            case      VIDEO_WITNESS_ROOM_ERROR:{ //连接服务器失败，坐席连接异常
                String errorNo = (String) params.get("errorNo");
                eventMsg = (String) params.get("event_err");
                // Only -6 and -7 get fallback text; any other errorNo keeps event_err as it came.
                if("-6".equals(errorNo)){
                    eventMsg = TextUtils.isEmpty(eventMsg) ? "用户连接服务器失败" : eventMsg;
                }else if("-7".equals(errorNo)){
                    eventMsg = TextUtils.isEmpty(eventMsg) ? "坐席连接异常" : eventMsg;
                }
                eventNo = "02005";
                eventResult = "0";
                durationTime = "";
                eventType = "video_witness";
                break;
            }
            case      VIDEO_WITNESS_ROOM_REJECT:{ //点击拒绝
                eventNo = "04001";
                eventMsg = (String) params.get("event_err");
                eventResult = "0";
                durationTime = "";
                eventType = "video_witness";
                break;
            }
            case      VIDEO_WITNESS_ROOM_RESULT:{ //视频见证，视频最终结果
                eventNo = "04001";
                eventResult = "1";
                durationTime = "";
                eventType = "video_witness";
                // The final result takes its text from the message param rather than event_err.
                eventMsg = (String) params.get("message");
                break;
            }


            case      TK_LIVE_DETECT_RESULT:{ //活体识别最终结果
                String errorNo = (String) params.get("errorNo");
                // errorNo 0 keeps the default result 1 with code 05004; any other value, null
                // included, gives 05010 with result 0.
                if("0".equals(errorNo)){
                    eventNo = "05004"; //活体识别通过
                }else{
                    eventNo = "05010"; //活体识别不通过
                    eventResult = "0";
                }
                eventMsg = (String) params.get("event_err");
                eventType = "";
                break;
            }
            case      TK_LIVE_DETECT_CANCEL:{ //点击取消/活体识别
                eventNo = "05006";
                eventMsg = (String) params.get("event_err");
                eventType = "";
                eventResult = "0";
                break;
            }



            case TK_TCHAT_ONE_WAY_VIDEO_PREVIEW_CANCEL:
            case TK_TCHAT_ONE_WAY_VIDEO_CANCEL: {
                eventNo = "06302";
                eventMsg = (String) params.get("event_err");
                eventType = "";
                eventResult = "0";
                break;
            }

            case TK_TCHAT_ONE_WAY_VIDEO_FAIL_START:
            case TK_TCHAT_ONE_WAY_VIDEO_RESULT: {
                // 按错误号映射单向视频事件编号，未知错误号不上报
                String errorNo = (String) params.get("errorNo");
                eventType = "";
                eventResult = "0";
                // Each listed errorNo maps to its own code with result 0, for example -8 to 06309,
                // except 0, which gives 06301 with result 1.
                if("-2".equals(errorNo)){
                    eventNo = "06303";
                    eventMsg = (String) params.get("event_err");
                }else if("-8".equals(errorNo)){
                    eventNo = "06309";
                    eventMsg = (String) params.get("event_err");
                }else if("-4".equals(errorNo)){
                    eventNo = "06305";
                    eventMsg = (String) params.get("event_err");
                }else if("-5".equals(errorNo)){
                    eventNo = "06306";
                    eventMsg = (String) params.get("event_err");
                }else if("-6".equals(errorNo)){
                    eventNo = "06307";
                    eventMsg = (String) params.get("event_err");
                }else if("-7".equals(errorNo)){
                    eventNo = "06308";
                    eventMsg = (String) params.get("event_err");
                }else if("-9".equals(errorNo)){
                    eventNo = "06310";
                    eventMsg = (String) params.get("event_err");
                }else if("-10".equals(errorNo)){
                    eventNo = "06311";
                    eventMsg = (String) params.get("event_err");
                }else if("-11".equals(errorNo)){
                    eventNo = "06312";
                    eventMsg = (String) params.get("event_err");
                }else if("-12".equals(errorNo)){
                    eventNo = "06313";
                    eventMsg = (String) params.get("event_err");
                }else if("-14".equals(errorNo)){
                    eventNo = "06315";
                    eventMsg = (String) params.get("event_err");
                }else if("0".equals(errorNo)){
                    eventNo = "06301";
                    eventMsg = (String) params.get("event_err");
                    eventResult = "1";
                }
                break;
            }
        }

        // An upload happens only when the chosen case assigned a code.
        if( !TextUtils.isEmpty(eventNo) ){
            HashMap<String, String> eventParams = new HashMap<>();
            // Every non-null param, eventUrl, requestHeaders and isRestFull included, is copied as
            // its toString text; null values are dropped.
            Iterator<String> keys = params.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = params.get(key);
                if( value != null  ){
                    try {
                        eventParams.put(key, value.toString());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            // The fixed fields are put after the copy, so they overwrite any caller param with the
            // same key; eventFlowNo is put even while it is still null.
            try {
                eventParams.put("witnessType",  witnessType);
                eventParams.put("eventType",  eventType);
                eventParams.put("eventNo",  eventNo);
                eventParams.put("eventFlowNo", mEventFlowNo );
                eventParams.put("eventTime",  String.valueOf(new Date().getTime()));
                eventParams.put("takerType",  "02");
                // eventResult, durationTime and eventMsg are left out when empty; the duration is
                // null whenever no start stamp was pending.
                if(!TextUtils.isEmpty(eventResult))
                    eventParams.put("eventResult",  eventResult);
                if(!TextUtils.isEmpty(durationTime))
                    eventParams.put("durationTime",  durationTime);
                if(!TextUtils.isEmpty(eventMsg))
                    eventParams.put("eventMsg",  eventMsg);
            }catch (Exception e){
                e.printStackTrace();
            }

            // requestHeaders is read as a JSON object string whose fields become header name and
            // value pairs through optString; if it fails to parse, an empty map rather than null
            // is sent as headers.
            String requestHeadersStr = (String) params.get("requestHeaders");;
            HashMap<String, String> requestHeaders = null;
            if( !TextUtils.isEmpty(requestHeadersStr) ){
                requestHeaders = new HashMap<>();
                try{
                    JSONObject requestHeadersJSON = new JSONObject(requestHeadersStr);
                    Iterator<String> iterator = requestHeadersJSON.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        requestHeaders.put(key, requestHeadersJSON.optString(key));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            // isRestFull is passed through as the network type, and only the value 1 changes the
            // request in uploadEvent.
            String useRokeNetWork = (String) params.get("isRestFull");
            uploadEvent(eventUrl, useRokeNetWork, requestHeaders, eventParams);
            // True marks the event as handled; the outcome of the request only reaches the
            // listener, which logs it.
            return true;
        }

        return false;
    }

    /**
     * 处理活体识别事件
     */
    private boolean handleLiveEvent(StatisticEvent event, Map<String,?> params ) {

        String eventUrl = (String) params.get("eventUrl");
        // Same eventUrl requirement as in handleWitnessEvent.
        if( eventUrl == null ) return false ;

        // eventId stays null for detection start, which only stamps the time, and for every
        // unlisted event, so only a detection result can lead to an upload here.
        String eventId = null;
        String result = null, eventMsg = null, durationTime = null;
        switch (event) {
            case      TK_LIVE_DETECT_START: {
                eventMsg = null;
                // This stamp is read and removed by the result case below through
                // getEventDurationTime.
                durationTimeCache.put("video_live_start", System.currentTimeMillis());
                break;
            }

            case      TK_LIVE_DETECT_RESULT:{
                eventId =  "05004";
                String errorNo = (String) params.get("errorNo");
                // errorNo 0 gives result 1; -3 and any other value give result 0 with different
                // fallback text, and the event code is 05004 in every branch.
                if("0".equals(errorNo)){
                    eventId =  "05004";
                    result = "1";
                    eventMsg = TextUtils.isEmpty(eventMsg) ? "活体识别成功" : (String) params.get("event_err");
                }else if("-3".equals(errorNo)){
                    result = "0";
                    eventMsg = TextUtils.isEmpty(eventMsg) ? "活体识别不通过" : (String) params.get("event_err");
                }else{
                    result = "0";
                    eventMsg = TextUtils.isEmpty(eventMsg) ? "活体识别异常" : (String) params.get("event_err");
                }
                durationTime = getEventDurationTime("video_live_start");
                break;
            }

        }

        if( eventId != null ){

            // Headers are parsed from the JSON string the same way as in handleWitnessEvent.
            String requestHeadersStr = (String) params.get("requestHeaders");
            String useRokeNetWork = (String) params.get("isRestFull");
            HashMap<String, String> requestHeaders = null;
            if( !TextUtils.isEmpty(requestHeadersStr) ){
                requestHeaders = new HashMap<>();
                try{
                    JSONObject requestHeadersJSON = new JSONObject(requestHeadersStr);
                    Iterator<String> iterator = requestHeadersJSON.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        requestHeaders.put(key, requestHeadersJSON.optString(key));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            HashMap<String, String> eventParams = new HashMap<>();
            Iterator<String> keys = params.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = params.get(key);
                if( value != null  ){
                    try {
                        eventParams.put(key, value.toString());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            // This payload differs from the witness one: the code goes under eventId, eventFlowNo
            // is put only once known, the result is sent as both result and eventResult, the
            // message as both eventMsg and opfailMsg, and no witnessType or eventType is added.
            try {
                if(!TextUtils.isEmpty(eventId))
                    eventParams.put("eventId",  eventId);
                if(!TextUtils.isEmpty(mEventFlowNo))
                    eventParams.put("eventFlowNo", mEventFlowNo );
                eventParams.put("eventTime",  String.valueOf(new Date().getTime()));
                eventParams.put("takerType",  "02");
                if(!TextUtils.isEmpty(result))
                    eventParams.put("result",  result);
                if(!TextUtils.isEmpty(result))
                    eventParams.put("eventResult",  result);
                if(!TextUtils.isEmpty(durationTime))
                    eventParams.put("durationTime",  durationTime);
                if(!TextUtils.isEmpty(eventMsg))
                    eventParams.put("eventMsg",  eventMsg);
                if(!TextUtils.isEmpty(eventMsg))
                    eventParams.put("opfailMsg",  eventMsg);
            }catch (Exception e){
                e.printStackTrace();
            }

            uploadEvent(eventUrl, useRokeNetWork, requestHeaders, eventParams);
            return true;
        }

        return false ;
    }

    /**
     * Builds one HTTP request from the merged fields and sends it through the framework's
     * NetWorkService; the reply is used only to pick up the flow number.
     */
    private void uploadEvent(String url, String netWorkType, HashMap<String,String> headers, HashMap<String,String> data) {

        HttpRequestBean requestBean = new HttpRequestBean();
        requestBean.setUrlAddress(url);
        requestBean.setParam(data);
        // The value "1" switches to the JALVIREX_SPRING channel with a JSON body. Any other value,
        // including null, keeps the bean's defaults.
        if( "1".equals(netWorkType) ) {
            // Throwable is caught rather than Exception so that linkage errors, such as a method
            // or enum constant missing from the framework at runtime, which are Errors, also reach
            // the fallback.
            try{
                // 框架不支持业务类型时改用通道类型
                requestBean.setTkBusinessType(TkBusinessType.JALVIREX_SPRING);
            }catch (Throwable t){
                requestBean.setNetChannelType(NetChannelType.valueOf("JALVIREX_SPRING"));
            }
            requestBean.setNetContentType(NetContentType.JSON);
        }
        // headers is null here when the params carried no requestHeaders.
        requestBean.setHeader(headers);

        MyLogger.i(TAG, "onEventResponse : " + data.toString());
        NetWorkService.getInstance().request(requestBean,
                new NetWorkRequestCompat.MainThreadResponseListener<JSONObject>(
                        new ResponseListener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                MyLogger.i(TAG, "onEventResponse : " + response);
                                // A reply without a data object leaves json null; the resulting
                                // exception is swallowed and mEventFlowNo stays as it was, for a
                                // later reply to fill.
                                try {
                                    JSONObject json = response.optJSONObject("data");
                                    // optString returns an empty string when the key is missing,
                                    // so a reply without a flow number does not stop a later one
                                    // from setting it.
                                    if( TextUtils.isEmpty(mEventFlowNo) ) {
                                        mEventFlowNo = json.optString("eventFlowNo");
                                    }
                                }catch (Exception e){
                                }
                            }

                            @Override
                            public void onErrorResponse(Exception error) {
                                // Failures are only logged and the event is not sent again.
                                MyLogger.i(TAG, "onErrorResponse : " + error.getMessage());
                            }
                        }
                )
        );
    }

    /**
     * Returns the milliseconds elapsed since the stamp stored under action, or null if none is
     * pending; remove lets each stamp serve one end event only, so a second call for the same
     * action returns null.
     */
    private String getEventDurationTime(String action) {
        String eventDurationTime =  null;
        Long durationTimeBegin = durationTimeCache.remove(action);
        if (durationTimeBegin != null) {
            eventDurationTime = String.valueOf( System.currentTimeMillis() - durationTimeBegin);
        }
        return eventDurationTime;
    }


    /**
     * H5 events are only logged and nothing is uploaded for them.
     */
    @Override
    public void onH5Event(String action, JSONObject param) {
        MyLogger.i(TAG, "onH5Event : " + action+", params = "+param);

    }


}
