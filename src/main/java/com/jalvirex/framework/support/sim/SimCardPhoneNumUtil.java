/*
 * Reads the phone number stored for a SIM card id through the Application that TKFrameworkSupport
 * holds, so initialize must have run. For example, id 1 reads the key simPhoneNum_1.
 */
package com.jalvirex.framework.support.sim;

import com.android.thinkive.framework.util.PreferencesUtil;
import com.jalvirex.framework.support.TKFrameworkSupport;

/**
 * sim卡对应的手机号，由接入的App按 "simPhoneNum_" + simCardId 存入 PreferencesUtil
 */
public class SimCardPhoneNumUtil {

    /**
     * @return 该sim卡保存的手机号，没有时为 ""
     */
    public static String optSimPhoneNum(String simCardId) {
        return PreferencesUtil.getString(TKFrameworkSupport.getInstance().getApplication(), "simPhoneNum_" + simCardId, "");
    }
}
