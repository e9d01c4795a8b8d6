/*
 * Carries the video-witness settings from the H5 page to the witness screen. Gson fills the fields
 * from videoParams, the object travels as a Serializable Intent extra, and the screen reads it
 * through the getters. createParameterMap builds the request parameters for the witness call.
 */
package com.jalvirex.fxc.open.base;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 双向视频见证参数：由 H5 传入的 videoParams 经 Gson 填充，随 Intent 传给见证页面
 */
public class IntentTransformer implements Serializable {

    /**
     * Gson matches JSON keys to these field names, so renaming a field stops it being filled from
     * videoParams.
     */
    private String url;
    private String videoType;
    private String mainColor;
    private String serviceTipString;
    private String userId;
    private String userName;
    private String orgId;
    private String bizType;
    private String videoServerIP;
    private String videoServerPort;
    /**
     * A HashMap, so the whole object stays Serializable for the Intent extra.
     */
    private HashMap<String, String> extParams;
    private int mRoomId;

    /**
     * 见证请求的参数，"url" 为请求地址
     */
    public HashMap<String, String> createParameterMap() {
        // Only url goes into the map. A null url is stored as a null value, because HashMap
        // accepts it.
        HashMap<String, String> map = new HashMap<>();
        map.put("url", url);
        return map;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoType() {
        return videoType;
    }

    public String getMainColor() {
        return mainColor;
    }

    public String getServiceTipString() {
        return serviceTipString;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getBizType() {
        return bizType;
    }

    public String getVideoServerIP() {
        return videoServerIP;
    }

    public String getVideoServerPort() {
        return videoServerPort;
    }

    /**
     * Returns the field itself rather than a copy, so changes made by the caller show up here.
     */
    public Map<String, String> getExtParams() {
        return extParams;
    }

    public void setmRoomId(int roomId) {
        mRoomId = roomId;
    }
}
