package com.jalvirex.framework.support.sim;

import android.app.Activity;
import android.widget.Toast;

import com.jalvirex.framework.support.TKFrameworkSupport;

/**
 *@描述：短信服务 / 单例
 **/
@Deprecated
public class SendSmsHelper {

    private final String TIP ="因合规问题不再支持该项业务功能!";

    public SendSmsHelper() {

    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches HOLDER, and JVM class
     * initialization makes that one-time creation thread-safe. The public constructor still lets
     * callers make other instances.
     */
    static class HOLDER {
        static SendSmsHelper INSTANCE = new SendSmsHelper();
    }

    public static SendSmsHelper getInstance() {
        return HOLDER.INSTANCE;
    }
    /**
     * 已不再支持，仅弹出提示
     *
     * @param phoneNum 接收短信的手机号
     * @param content  短信内容
     */
    public void autoSendSMSForGetPermission(String phoneNum, String content, OnSendStateListener onSendStateListener) {
        // Every method here ignores its arguments and only shows TIP. No SMS is sent, and a
        // listener passed in is never called back.
        Toast.makeText(TKFrameworkSupport.getInstance().getApplication(), TIP, Toast.LENGTH_SHORT).show();
    }

    /**
     * 已不再支持，仅弹出提示
     *
     * @param phoneNum 接收短信的手机号
     * @param content  短信内容
     */
    public void autoSendSMS(String phoneNum, String content) {
        Toast.makeText(TKFrameworkSupport.getInstance().getApplication(), TIP, Toast.LENGTH_SHORT).show();
    }

    /**
     * 已不再支持，仅弹出提示
     *
     * @param phoneNum 接收短信的手机号
     * @param content  短信内容
     * @param onSendStateListener 短信发送状态监听器
     */
    public void autoSendSMS(String phoneNum, String content, OnSendStateListener onSendStateListener) {
        Toast.makeText(TKFrameworkSupport.getInstance().getApplication(), TIP, Toast.LENGTH_SHORT).show();
    }

    /**
     * 已不再支持，仅弹出提示
     *
     * @param activity 当前Activity
     * @param phoneNum 接收短信的手机号
     * @param content  短信内容
     */
    public void systemSendSMSForResult(Activity activity, String phoneNum, String content, String toActivity) {
        Toast.makeText(TKFrameworkSupport.getInstance().getApplication(), TIP, Toast.LENGTH_SHORT).show();
    }

    /**
     * 已不再支持，仅弹出提示
     *
     * @param phoneNum 接收短信的手机号
     * @param content  短信内容
     */
    public void systemSendSMS(String phoneNum, String content) {
        Toast.makeText(TKFrameworkSupport.getInstance().getApplication(), TIP, Toast.LENGTH_SHORT).show();
    }

}
