package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

/**
 * Stand-in for the operator one-tap sign-in SDK's result listener.
 */
public interface TokenListener {
    void onGetTokenComplete(JSONObject jsonObj);
}
