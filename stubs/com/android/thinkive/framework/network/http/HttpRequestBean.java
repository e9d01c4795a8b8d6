package com.android.thinkive.framework.network.http;

import com.android.thinkive.framework.network.NetChannelType;
import com.android.thinkive.framework.network.NetContentType;
import com.android.thinkive.framework.network.TkBusinessType;

import java.util.HashMap;

/**
 * Stand-in for the outside framework's request description.
 */
public class HttpRequestBean {

    private String mUrlAddress;
    private HashMap<String, String> mParam;
    private HashMap<String, String> mHeader;
    private TkBusinessType mTkBusinessType;
    private NetChannelType mNetChannelType;
    private NetContentType mNetContentType;

    public String getUrlAddress() {
        return mUrlAddress;
    }

    public void setUrlAddress(String urlAddress) {
        mUrlAddress = urlAddress;
    }

    public HashMap<String, String> getParam() {
        return mParam;
    }

    public void setParam(HashMap<String, String> param) {
        mParam = param;
    }

    public HashMap<String, String> getHeader() {
        return mHeader;
    }

    public void setHeader(HashMap<String, String> header) {
        mHeader = header;
    }

    public void setTkBusinessType(TkBusinessType tkBusinessType) {
        mTkBusinessType = tkBusinessType;
    }

    public void setNetChannelType(NetChannelType netChannelType) {
        mNetChannelType = netChannelType;
    }

    public NetContentType getNetContentType() {
        return mNetContentType;
    }

    public void setNetContentType(NetContentType netContentType) {
        mNetContentType = netContentType;
    }
}
