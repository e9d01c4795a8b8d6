/*
 * Handles phone-number authentication through AuthnHelper in two steps: step "1" fetches the
 * masked number and carrier, and step "2" opens the login flow. The sync call checks mobileAppId,
 * mobileAppKey and step, stores them in fields, starts the SDK call and returns code 1 at once.
 * The real outcome arrives later in a TokenListener, which passes it to returnLoginResult to be
 * sent as message 60097. The fields are shared between the sync call and those callbacks.
 */
package com.android.thinkive.plugin.handler;

import android.content.Context;
import android.text.TextUtils;

import com.android.thinkive.framework.message.AppMessage;
import com.android.thinkive.framework.message.MessageManager;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.jalvirex.account.v4.android.message.handler.BaseMessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 移动认证取号和登录的方法
 */
public class Message60096 extends BaseMessageHandler {
    private Context mContext;
    private String mMobileAppId;
    private String mMobileAppKey;
    private String mStep = "1";
    private AuthnHelper mAuthnHelper;

    @Override
    public String handlerMessageSync(Context context, AppMessage message) {
        this.mContext = context;
        JSONObject jsonObject = message.getContent();
        mMobileAppId = jsonObject.optString("mobileAppId");
        mMobileAppKey = jsonObject.optString("mobileAppKey");
        // This overwrites the default "1" on every call. optString gives an empty string when step
        // is absent, and that case is rejected below with -6004103.
        mStep = jsonObject.optString("step");
        if (TextUtils.isEmpty(mMobileAppId)) {
            return MessageManager.getInstance(context).buildMessageReturn(-6004101, "移动AppId授权不能为空", null);
        } else if (TextUtils.isEmpty(mMobileAppKey)) {
            return MessageManager.getInstance(context).buildMessageReturn(-6004102, "移动AppKey授权不能为空", null);
        } else if (TextUtils.isEmpty(mStep)) {
            return MessageManager.getInstance(context).buildMessageReturn(-6004103, "step不能为空", null);
        }
        // The helper is created on the first call and reused by later calls on this handler
        // instance.
        if (mAuthnHelper == null) {
            mAuthnHelper = AuthnHelper.getInstance(context);
        }
        if ("1".equals(mStep)) {
            mAuthnHelper.getPhoneInfo(mMobileAppId, mMobileAppKey, mListener);
        } else if ("2".equals(mStep)) {
            gotoLogin();
        }
        // A step other than "1" or "2" starts nothing but still returns success code 1.
        return MessageManager.getInstance(context).buildMessageReturn(1, null, null);
    }

    /**
     * Step-one callback that treats resultCode 103000 as success. The carrier type from
     * getNetworkType is mapped to deviceOperator as "1"→"0", "2"→"1" and "3"→"2". An unknown type
     * gives error -1, while a missing network-type object or any other result code gives -2 with
     * no phone. A null response sends nothing at all.
     */
    TokenListener mListener = new TokenListener() {
        @Override
        public void onGetTokenComplete(JSONObject jsonObj) {
            if (null != jsonObj) {
                int resultCode = jsonObj.optInt("resultCode", -1);
                String desc = jsonObj.optString("desc");
                if (103000 == resultCode) {
                    String securityPhone = jsonObj.optString("securityphone");
                    JSONObject jsonObject = mAuthnHelper.getNetworkType(mContext);
                    if (jsonObject != null) {
                        String operatortype = jsonObject.optString("operatortype");
                        if ("1".equalsIgnoreCase(operatortype)) {
                            //移动
                            returnLoginResult(0, desc, jsonObj.toString(), securityPhone, "0");
                        } else if ("2".equalsIgnoreCase(operatortype)) {
                            //电信
                            returnLoginResult(0, desc, jsonObj.toString(), securityPhone, "1");
                        } else if ("3".equalsIgnoreCase(operatortype)) {
                            //联通
                            returnLoginResult(0, desc, jsonObj.toString(), securityPhone, "2");
                        } else {
                            returnLoginResult(-1, desc, jsonObj.toString(), securityPhone, "");
                        }
                    } else {
                        returnLoginResult(-2, desc, jsonObj.toString(), "", "");
                    }
                } else {
                    returnLoginResult(-2, desc, jsonObj.toString(), "", "");
                }
            }
        }
    };

    /**
     * 登录
     */
    private void gotoLogin() {
        // Step-two callback. The flag lets only the first notification report a result, and later
        // ones are dropped. A failure is reported as -3 with authTypeDes as the message.
        mAuthnHelper.loginAuth(mMobileAppId, mMobileAppKey, new TokenListener() {

            boolean isQuitAuthActivity = false;

            @Override
            public void onGetTokenComplete(JSONObject jsonObj) {
                int resultCode = 0;
                // 避免监听重复返回
                if (isQuitAuthActivity) {
                    return;
                }
                isQuitAuthActivity = true;
                resultCode = jsonObj.optInt("resultCode", -1);
                String authTypeDes = jsonObj.optString("authTypeDes");
                if (103000 == resultCode) {
                    //认证成功
                    returnLoginResult(0, authTypeDes, jsonObj.toString(), "", "");
                } else {
                    returnLoginResult(-3, authTypeDes, jsonObj.toString(), "", "");
                }
            }
        });
    }

    /**
     * 返回移动认证结果
     */
    private void returnLoginResult(int error_no, String error_info, String resultString, String securityPhone,
                                   String deviceOperator) {
        JSONObject jsonObject = new JSONObject();
        try {
            // mStep is read when the callback fires, so it holds the value from the most recent
            // sync call on this instance.
            jsonObject.put("step", mStep);
            jsonObject.put("error_no", error_no);
            jsonObject.put("error_info", error_info);
            jsonObject.put("resultString", resultString);
            // An empty phone or operator is left out of the result instead of being sent as an
            // empty string.
            if (!TextUtils.isEmpty(securityPhone)) {
                jsonObject.put("securityPhone", securityPhone);
            }
            if (!TextUtils.isEmpty(deviceOperator)) {
                jsonObject.put("deviceOperator", deviceOperator);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        returnMessageResultAsync(jsonObject, 60097);
    }
}
