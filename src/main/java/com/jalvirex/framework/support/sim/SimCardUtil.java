/*
 * Reads the SIM serial number and subscriber id through a TelephonyManager kept in a static field,
 * and only does so after the privacy agreement is signed and READ_PHONE_STATE is granted. Results
 * are cached through AppCacheUtils. getCurrentSimCardId combines both ids into a JSON string and
 * saves it under "cur_simCardId". updateAppSimCardId first copies the old "cur_simCardId" into
 * "pre_simCardId" and then calls getCurrentSimCardId. checkSimCardChanged compares those two
 * preference values and reports NO, NEW or ORIGINAL to a listener.
 */
package com.jalvirex.framework.support.sim;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.android.thinkive.framework.util.DESUtil;
import com.android.thinkive.framework.util.PreferencesUtil;
import com.jalvirex.framework.support.TKFrameworkSupport;
import com.jalvirex.framework.support.grand.TKPermission;
import com.jalvirex.framework.support.util.AppCacheUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

/**
 * @description：获取sim卡信息(SimSerialNumber、SubscriberId)方法汇总
 */
public class SimCardUtil {

    /**
     * Source-only marker placed on the listener's String parameter to show that it carries one of
     * the three state constants; it has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SimCard {
    }

    /**
     * 手机卡状态监测
     */
    public static final String NO_SIM_CARD = "NO_SIM_CARD";
    public static final String NEW_SIM_CARD = "NEW_SIM_CARD";
    public static final String ORIGINAL_SIM_CARD = "ORIGINAL_SIM_CARD";

    /**
     * Shared by every method and fetched lazily from the application on first use; it stays null
     * if the system service is unavailable.
     */
    private static TelephonyManager telephonyManager = null;

    public SimCardUtil() {

    }

    /**
     * checkSimCardChanged compares against "pre_simCardId", and updateAppSimCardId is the only
     * code here that writes it, so this should run in each launch before that check.
     */
    public static void init(){
        updateAppSimCardId();
    }

    /**
     * 获取sim卡序列号，优先读取缓存
     */
    public static String getSimSerialNumber() {
        // An empty cached value triggers a live read, and the result, null included, is passed to
        // witeCache, whose return value is what callers get.
        String value = AppCacheUtils.readCache("tk_getSimSerialNumber", "key_getSimSerialNumber",true);
        if(TextUtils.isEmpty(value)){
            value = getSimSerialNumber1();
        }
        return AppCacheUtils.witeCache("tk_getSimSerialNumber", "key_getSimSerialNumber",value,true);
    }
    private static String getSimSerialNumber1() {
        // Before the privacy agreement is signed, no telephony call is made at all.
        if(!TKFrameworkSupport.getInstance().isSignPrivacyAgreement()){
            return null;
        }
        try {
            Context context = TKFrameworkSupport.getInstance().getApplication();
            if(telephonyManager==null){
                telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            }
            if(telephonyManager==null){
                return null;
            }
            // Without this permission the system call would fail; any other exception, such as a
            // SecurityException, also yields null.
            boolean granted = TKPermission.isGranted(android.Manifest.permission.READ_PHONE_STATE, context);
            if (!granted) {
                return null;
            }
            return telephonyManager.getSimSerialNumber();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取IMSI号，优先读取缓存
     */
    public static String getSimSubscriberId() {
        String value = AppCacheUtils.readCache("tk_getSimSubscriberId", "key_getSimSubscriberId",true);
        if(TextUtils.isEmpty(value)){
            value = getSimSubscriberId1();
        }
        return AppCacheUtils.witeCache("tk_getSimSubscriberId", "key_getSimSubscriberId",value,true);
    }
    /**
     * Unlike the serial-number variant this live reader is public, so callers can bypass the
     * cache.
     */
    public static String getSimSubscriberId1() {
        if(!TKFrameworkSupport.getInstance().isSignPrivacyAgreement()){
            return null;
        }
        try {
            Context context = TKFrameworkSupport.getInstance().getApplication();
            if(telephonyManager==null){
                telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            }
            if(telephonyManager==null){
                return null;
            }
            boolean granted = TKPermission.isGranted(android.Manifest.permission.READ_PHONE_STATE,context);
            if (!granted) {
                return null;
            }
            return telephonyManager.getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 按当前sim卡标识读取保存的手机号
     *
     * @return 本地sim卡手机号
     */
    public static String getSimPhoneNumber() {
        // With no detectable card, this returns an empty string instead of looking up a number.
        if (!checkSimCardIsExist()) {
            return "";
        }
        String simCardId = getCurrentSimCardId();
        return SimCardPhoneNumUtil.optSimPhoneNum(simCardId);
    }

    /**
     * 检测本地sim卡手机号与传入的手机号是否相同
     *
     * @param phoneNum 外部传入的手机号
     * @return true 同一个手机号
     */
    public static boolean checkPhoneNumIsInSimCard(String phoneNum) {
        if (!checkSimCardIsExist()) {
            return false;
        }
        // 获取本地sim卡手机号
        String simPhoneNum = getSimPhoneNumber();
        // Exact string comparison with no number normalisation; a null phoneNum gives false.
        if (simPhoneNum.equals(phoneNum)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A card counts as present if either identifier is non-empty. Both getters prefer cached
     * values, so a previously cached identifier keeps this true.
     */
    public static boolean checkSimCardIsExist(){
        if(!TKFrameworkSupport.getInstance().isSignPrivacyAgreement()){
            return false;
        }
        if(telephonyManager==null){
            telephonyManager = (TelephonyManager)TKFrameworkSupport.getInstance().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        }
        if(telephonyManager==null){
            return false;
        }
        try {
            Context context = TKFrameworkSupport.getInstance().getApplication();
            boolean granted = TKPermission.isGranted(android.Manifest.permission.READ_PHONE_STATE,context);
            if (!granted) {
                return false;
            }
            String simSerialNumber = getSimSerialNumber();
            String subscriberId = getSimSubscriberId();
            return !TextUtils.isEmpty(simSerialNumber)||!TextUtils.isEmpty(subscriberId);
        } catch (Exception e) {
            return false;
        }
    }

    public static String updateAppSimCardId(){
        if(!checkSimCardIsExist()){
            return null;
        }
        Application application = TKFrameworkSupport.getInstance().getApplication();
        // The order matters: the old "cur_simCardId" must be copied before the current id is
        // recomputed. Done the other way round, "pre_simCardId" would always equal the current id
        // and a changed card would never be reported as NEW.
        PreferencesUtil.putString(application,"pre_simCardId",PreferencesUtil.getString(application, "cur_simCardId", ""));

        return updateCurrentSimCardId();
    }
    /**
     * 获取手机卡id
     *
     * @return
     */
    private static String updateCurrentSimCardId(){
        return getCurrentSimCardId();
    }
    /**
     * Cache first, as with the other getters; a cached id is returned without rewriting
     * "cur_simCardId".
     */
    public static String getCurrentSimCardId() {
        String value = AppCacheUtils.readCache("tk_getCurrentSimCardId", "key_getCurrentSimCardId",true);
        if(TextUtils.isEmpty(value)){
            value = getCurrentSimCardId1();
        }
        return AppCacheUtils.witeCache("tk_getCurrentSimCardId", "key_getCurrentSimCardId",value,true);
    }
    /**
     * Builds the id as JSON. For example, serial "A" with a null subscriber id gives
     * {"simSerialNumber":"A","subscriberId":""}. If the permission is missing or the manager is
     * null, "{}" is stored and returned.
     */
    private static String getCurrentSimCardId1() {
        if(!TKFrameworkSupport.getInstance().isSignPrivacyAgreement()){
            return "";
        }
            Context context = TKFrameworkSupport.getInstance().getApplication();

            if (!checkSimCardIsExist()) {
                return "";
            }
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }
            try {
                JSONObject jsonObject = new JSONObject();
                if (telephonyManager!=null&&TKPermission.isGranted(android.Manifest.permission.READ_PHONE_STATE, context)) {
                    String simSerialNumber = telephonyManager.getSimSerialNumber();
                    String subscriberId = telephonyManager.getSubscriberId();
                    try {
                        jsonObject.put("simSerialNumber", simSerialNumber == null ? "" : simSerialNumber);
                        jsonObject.put("subscriberId", subscriberId == null ? "" : subscriberId);
                    } catch (Exception ex) {
                    }
                }
                String str = jsonObject.toString();
                // Persisted so that the next updateAppSimCardId can move it into "pre_simCardId"
                // for the change check.
                PreferencesUtil.putString(context, "cur_simCardId", str);
                return str;
            } catch (Exception e) {
                return "";
            }

    }

    /**
     * 加密
     *
     * @param desKey
     * @param content
     * @return
     * @throws Exception
     */
    private static String encrypt(String content, String desKey) throws Exception {
        // Both strings are turned into bytes with the platform default charset, and Base64.DEFAULT
        // inserts line breaks, including a trailing newline, into the output.
        byte[] encrypted = DESUtil.encrypt(content.getBytes(), desKey.getBytes());
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * The listener is called synchronously and at most once, with NO_SIM_CARD when no card is
     * detected, NEW_SIM_CARD when the JSON id differs from the saved previous one, and
     * ORIGINAL_SIM_CARD otherwise. A null listener makes this a no-op.
     */
    public static void checkSimCardChanged(OnChangedListener listener){
        if(!checkSimCardIsExist()){
            if (listener != null) {
                listener.onChanged(NO_SIM_CARD);
            }
            return;
        }
        Context context = TKFrameworkSupport.getInstance().getApplication();
        String preSimCardId = PreferencesUtil.getString(context, "pre_simCardId", "");

        // 当前sim id
        String currentSimCardId = getCurrentSimCardId();

        // 判断上次运行与本次运行sim卡是否相同
        if (!currentSimCardId.equals(preSimCardId)) {
            if (listener != null) {
                listener.onChanged(NEW_SIM_CARD);
            }
            return;
        }else{
            if (listener != null) {
                listener.onChanged(ORIGINAL_SIM_CARD);
            }
            return;
        }
    }

    /**
     * Receives a single state string per checkSimCardChanged call, on the caller's thread.
     */
    public interface OnChangedListener{
        /** 本地sim卡状态回调 */
        void onChanged(@SimCard String state);
    }

}
