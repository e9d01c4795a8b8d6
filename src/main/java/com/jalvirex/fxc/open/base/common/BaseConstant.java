package com.jalvirex.fxc.open.base.common;

/**
 * 插件常量
 */
public class BaseConstant {
    /**
     * Intent 中的 IntentTransformer
     */
    public static final String INTENT_TRANS_PARAMS = "intent_trans_params";
}
