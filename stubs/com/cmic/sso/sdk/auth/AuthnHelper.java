package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the operator one-tap sign-in SDK: it answers from the device's own SIM (operator
 * and line number) and calls the listener once per request on the main thread.
 */
public class AuthnHelper {

    private static AuthnHelper sInstance;

    private Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized AuthnHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuthnHelper();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    /**
     * 取号：成功时带脱敏的本机号码 securityphone
     */
    public void getPhoneInfo(String appId, String appKey, TokenListener listener) {
        // In this stub appId and appKey are ignored and the answer comes from the device's own SIM
        // through TelephonyManager, while the real SDK authenticates with them and gets the masked
        // number from the operator's gateway over mobile data.
        answer(false, listener);
    }

    /**
     * 一键登录：成功时带 token
     */
    public void loginAuth(String appId, String appKey, TokenListener listener) {
        answer(true, listener);
    }

    /**
     * operatortype: 移动 "1"，电信 "2"，联通 "3"，其他 "0"；没有可用网络时为 null
     */
    public JSONObject getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        String type = "0";
        if ("46000".equals(operator) || "46002".equals(operator) || "46004".equals(operator)
                || "46007".equals(operator) || "46008".equals(operator)) {
            type = "1";
        } else if ("46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator)) {
            type = "2";
        } else if ("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator)) {
            type = "3";
        }
        JSONObject json = new JSONObject();
        try {
            json.put("networktype", info.getType() == ConnectivityManager.TYPE_WIFI ? "2" : "1");
            json.put("operatortype", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void answer(boolean login, final TokenListener listener) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasSim = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        String number = null;
        if (hasSim) {
            try {
                number = tm.getLine1Number();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        String digits = TextUtils.isEmpty(number) ? "" : number.replaceAll("\\D", "");
        final JSONObject json = new JSONObject();
        try {
            if (!hasSim) {
                json.put("resultCode", 200010);
                json.put("desc", "无法识别sim卡或没有sim卡");
            } else if (digits.length() < 11) {
                json.put("resultCode", 200005);
                json.put("desc", "无法获取本机号码");
            } else {
                json.put("resultCode", 103000);
                if (login) {
                    json.put("authTypeDes", "一键登录");
                    // The token here is a random UUID made on the device, while the real SDK
                    // returns an operator-issued token that the server exchanges for the number,
                    // so this one can't be exchanged.
                    json.put("token", UUID.randomUUID().toString());
                } else {
                    // 去掉国家码后保留前三后四位
                    String phone = digits.substring(digits.length() - 11);
                    json.put("desc", "true");
                    json.put("securityphone", phone.substring(0, 3) + "****" + phone.substring(7));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetTokenComplete(json);
            }
        });
    }
}
