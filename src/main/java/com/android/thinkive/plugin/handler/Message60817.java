/*
 * Lets the page pick files from the system. It builds an ACTION_GET_CONTENT chooser, starts it
 * through ActivityHelper with request code 100 and returns code 1 at once. When the chooser
 * closes, the callback converts each picked content Uri to a file path. It then sends the path
 * list, or a cancel notice, asynchronously as message 60818.
 */
package com.android.thinkive.plugin.handler;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.thinkive.framework.message.AppMessage;
import com.android.thinkive.framework.message.MessageManager;
import com.jalvirex.account.v4.android.message.handler.BaseMessageHandler;
import com.jalvirex.fxc.open.base.tools.ActivityHelper;
import com.jalvirex.fxc.open.base.tools.FileUrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message60817  extends BaseMessageHandler {

    /**
     * @param context
     *            上下文实例
     * @param message
     *            协议消息
     * @return String 同步返回结果
     */
    @Override
    public String handlerMessageSync(final Context context, AppMessage message) {
        JSONObject jsonObject = message.getContent();
        String fileType = jsonObject.optString("fileType");
        int multiple = jsonObject.optInt("multiple", 0);
        String[] fileTypes = null;
        if (!TextUtils.isEmpty(fileType)) {
            fileTypes = fileType.split(",");
        }
        Intent fileintent = new Intent(Intent.ACTION_GET_CONTENT);
        // The base type accepts everything, so any narrowing comes only from EXTRA_MIME_TYPES
        // below.
        fileintent.setType("*/*");
        fileintent.addCategory(Intent.CATEGORY_OPENABLE);
        // Only the value 1 enables multi-select; the default 0 or any other number keeps single
        // selection.
        if (multiple == 1){
            fileintent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        if (fileTypes != null && fileTypes.length > 0) {
            fileintent.putExtra(Intent.EXTRA_MIME_TYPES, fileTypes);
        }
        ActivityHelper.startActivityForResult(context, Intent.createChooser(fileintent, "选择文件"), 100, new ActivityHelper.ActivityCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Results for other request codes are ignored, so only this picker sends a reply.
                if (requestCode == 100) {
                    JSONObject object = new JSONObject();
                    if (resultCode == Activity.RESULT_OK) {
                        JSONArray jsonArray = new JSONArray();
                        ClipData clipData = data.getClipData();
                        // Multi-select results arrive in ClipData, while a single pick may come
                        // only through getData, which the else branch handles.
                        if (clipData != null && clipData.getItemCount() > 0){
                            for (int i = 0; i < clipData.getItemCount(); i++){
                                Uri uri = clipData.getItemAt(i).getUri();
                                String path = FileUrlUtils.getFilePathFromUri(context, uri);
                                jsonArray.put(path);
                            }
                        }else {
                            Uri uri = data.getData();
                            String path = FileUrlUtils.getFilePathFromUri(context, uri);
                            jsonArray.put(path);
                        }
                        try {
                            object.put("error_no", "0");
                            object.put("fileUrl", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            object.put("error_no", "-1");
                            object.put("error_info", "用户取消");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    returnMessageResultAsync(object, 60818);
                }
            }
        });
        return MessageManager.getInstance(context).buildMessageReturn(1, null, null);
    }
}
