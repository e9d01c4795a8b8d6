/*
 * Base activity for the account-opening plugin pages. onCreate takes the IntentTransformer from
 * the Intent and then calls getLayoutId, findViews, initData, initViews and setListeners in that
 * fixed order. postResultToH5 sends an error code and a message back to the page, either through a
 * callback id or as message 60051. showLogoutNoticeDialog sends its result through postResultToH5
 * once the user confirms.
 */
package com.jalvirex.fxc.open.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.android.thinkive.framework.message.AppMessage;
import com.android.thinkive.framework.message.MessageManager;
import com.android.thinkive.framework.message.TkCallbackManager;
import com.jalvirex.fxc.open.base.common.BaseConstant;
import com.jalvirex.fxc.open.base.widget.CommonAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开户插件页面基类：读取 Intent 中的 IntentTransformer，按 getLayoutId / findViews / initData /
 * initViews / setListeners 建立页面，并把结果回给 H5
 */
public abstract class OpenAcBaseActivity extends AppCompatActivity {

    /**
     * 无 callbackId 时，结果作为此消息号发给页面（与视频页结束时的消息相同）
     */
    public static final int MSG_RESULT_TO_H5 = 60051;

    /**
     * Null when the starting Intent has no INTENT_TRANS_PARAMS extra. The cast throws if that
     * extra holds some other Serializable type.
     */
    protected IntentTransformer transformer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transformer = (IntentTransformer) getIntent().getSerializableExtra(BaseConstant.INTENT_TRANS_PARAMS);
        // The content view is set before findViews, so the lookups in subclasses have a view tree
        // to search.
        setContentView(getLayoutId());
        findViews();
        // initViews 显示的文字取自 initData 读到的参数，所以先 initData
        initData();
        initViews();
        setListeners();
    }

    protected abstract int getLayoutId();

    protected abstract void findViews();

    protected abstract void initViews();

    protected void initData() {
    }

    protected abstract void setListeners();

    /**
     * 把 {error_no, error_info} 交给 Intent 中 callbackId 的监听；没有 callbackId 时作为消息发给页面
     */
    protected void postResultToH5(int errorNo, String msg) {
        JSONObject result = new JSONObject();
        try {
            result.put("error_no", errorNo);
            result.put("error_info", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A non-empty id sends the JSON, for example {error_no:0, error_info:"ok"}, to that
        // callback. A null or empty id sends it as the broadcast message instead.
        String callbackId = getIntent().getStringExtra("callbackId");
        if (!TextUtils.isEmpty(callbackId)) {
            TkCallbackManager.getInstance().sendCallback(callbackId, result, null);
        } else {
            MessageManager.getInstance(this).sendMessage(new AppMessage(MSG_RESULT_TO_H5, result));
        }
    }

    /**
     * 登录超时提示：确定后把结果回给 H5 并关闭页面
     */
    public void showLogoutNoticeDialog(final int errorNo, final String msg) {
        // The listener is set on the CommonAlertDialog class right before showDialog, so it is in
        // place when the dialog appears.
        CommonAlertDialog.setOnClickListener(new CommonAlertDialog.OnUserClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                // Only confirm reports the result and closes the page. Any other which value just
                // returns true.
                if (which == CommonAlertDialog.CLICK_CONFIRM) {
                    postResultToH5(errorNo, msg);
                    finish();
                }
                return true;
            }
        });
        CommonAlertDialog.showDialog(this, msg, "确定", null);
    }
}
