/*
 * Launches camera-based capture screens (two-way witness, face liveness, automatic and
 * self-recorded video) and returns what they produce as a flat string map. Each static factory
 * returns a new fluent builder bound to the caller's Activity; setters only store values, and
 * start() stores the callback, moves to the UI thread and asks for camera/audio permissions. Only
 * after onGrant does a builder fill an Intent with the stored values and open a screen chosen by
 * class name. Results come back in one of three ways: startActivityForCallback,
 * startActivityForResult with an onActivityResult map, or a TkCallbackManager listener registered
 * under a generated callbackId that the screen receives as an extra. In every path the caller sees
 * only Map<String, String>, with "error_no" present in the maps this file builds or completes
 * itself.
 */
package com.jalvirex.fxc.open.base.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.thinkive.framework.ThinkiveInitializer;
import com.android.thinkive.framework.message.TkCallbackManager;
import com.android.thinkive.framework.util.FlowNoGenerater;
import com.android.thinkive.framework.util.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalvirex.fxc.open.base.IntentTransformer;
import com.jalvirex.fxc.open.base.tools.AbsPermissionCallback;
import com.jalvirex.fxc.open.base.tools.ActivityHelper;
import com.jalvirex.fxc.open.base.tools.Base64Utils;
import com.jalvirex.fxc.open.base.tools.PermissionTools;
import com.jalvirex.fxc.open.base.tools.ResourceUtil;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless entry point: it keeps no fields besides TAG, and all per-launch state lives in the
 * builder instance a factory returns, so two launches from separate factory calls share nothing.
 */
public class TKPluginHelper {
    private static final String TAG = "TKPluginHelper";

    /**
     * Each factory call creates a new builder. A builder stores its callback in a field that the
     * result listener reads when the result arrives, so calling start() twice on one builder sends
     * both results to the callback passed last.
     */
    public static VideoRecordAutoBuilder videoRecordAuto(Activity activity) {
        return new VideoRecordAutoBuilder(activity);
    }

    public static VHVideoRecordAutoBuilder vhVideoRecordAuto(Activity activity) {
        return new VHVideoRecordAutoBuilder(activity);
    }

    public static TchatVideoRecordAutoBuilder tchatVideoRecordAuto(Activity activity) {
        return new TchatVideoRecordAutoBuilder(activity);
    }

    public static VideoRecordSelfBuilder videoRecordSelf(Activity activity) {
        return new VideoRecordSelfBuilder(activity);
    }

    public static TchatFaceLivenessBuilder tchatFaceLiveness(Activity activity) {
        return new TchatFaceLivenessBuilder(activity);
    }

    public static TchatVhVideoRecordAutoBuilder tchatVhVideoRecordAuto(Activity activity) {
        return new TchatVhVideoRecordAutoBuilder(activity);
    }

    public static FaceLivenessBuilder faceLiveness(Activity activity) {
        return new FaceLivenessBuilder(activity);
    }

    public static TwoWayVideoWitnessBuilder twoWayVideoWitness(Activity activity) {
        return new TwoWayVideoWitnessBuilder(activity);
    }

    /**
     * Results are flat string maps; the paths built in this file mark success with "error_no" =
     * "0" and failure with a negative code plus "error_info".
     */
    public interface IPluginCallback {
        public void onPluginResult(Map<String, String> map);
    }

    /**
     * Adapter for the recording builders: their listeners call onVideoResult directly, and a call
     * through the generic onPluginResult is forwarded to it, so a subclass only has to implement
     * onVideoResult.
     */
    public static abstract class IRecordVideoCallback implements IPluginCallback {

        @Override
        public void onPluginResult(Map<String, String> resultMap) {
            onVideoResult(resultMap);
        }

        public abstract void onVideoResult(Map<String, String> resultMap);

    }

    /**
     * Opens one of several queue/witness screens. The choice depends on the videoType parsed from
     * videoParams and on its isNewView flag. The result returns through
     * ActivityHelper.startActivityForCallback, not through a registered callback id.
     */
    public static class TwoWayVideoWitnessBuilder {

        private final Activity mActivity;
        /**
         * The only input. It is parsed whole into an IntentTransformer and also copied key by key
         * into a string map, and both travel in the Intent. If it is never set, start() reports
         * -60005 instead of launching.
         */
        private JSONObject videoParams;
        /**
         * Set by start(); the grant path and the activity callback read it later, when the call
         * has long returned.
         */
        private IPluginCallback resultCallback;

        public TwoWayVideoWitnessBuilder(Activity activity) {
            mActivity = activity;
        }

        @NonNull
        public TwoWayVideoWitnessBuilder videoParams(JSONObject videoParams) {
            this.videoParams = videoParams;
            return this;
        }

        public void start(@NonNull IPluginCallback videoCallback) {
            if (videoCallback == null) {
                throw new IllegalStateException("callback == null");
            }
            this.resultCallback = videoCallback;
            // Comparing the main Looper's thread with the current thread tells whether start() was
            // called off the UI thread. Only in that case is the work posted with runOnUiThread;
            // on the UI thread it runs inline, so the permission prompt appears before start()
            // returns.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startVideoWitnessActivity();
                    }
                });
            } else {
                startVideoWitnessActivity();
            }
        }

        /**
         * Runs on the UI thread. It checks the input, turns videoParams into the transformer and a
         * parameter map, and asks for camera and microphone permission. Only the onGrant path goes
         * on to pick the target activity and launch it.
         */
        private void startVideoWitnessActivity() {
            // With no parameters the method reports the error at once, on the UI thread, and
            // returns before any permission request, so the caller gets the -60005 map and nothing
            // else.
            if (videoParams == null) {
                Map<String, String> resultMap = new HashMap<>();
                resultMap.put("error_no", "-60005");
                resultMap.put("error_info", "videoParams不能为空");
                resultCallback.onPluginResult(resultMap);
                return;
            }
            Gson gson = new Gson();
            // Gson reads the JSON text of videoParams, so keys that match IntentTransformer's
            // fields fill it and other keys are ignored. The object must be final because the
            // nested Runnable captures it.
            final IntentTransformer transformer = gson.fromJson(videoParams.toString(), IntentTransformer.class);
            final HashMap<String, String> paramsMap = new HashMap<>();
            // Copies every top-level key into a String map via optString, which turns non-string
            // values into their text. Entries whose text is empty are dropped: {"a":"1","b":""}
            // gives {a=1}.
            Iterator<String> keys = videoParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = videoParams.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    paramsMap.put(key, value);
                }
            }

            // Read here, before the permission callback, so that the value captured by the inner
            // classes is the one present at launch time. A missing key yields "", which counts as
            // not "0" and picks the non-New activity.
            final String isNewView = videoParams.optString("isNewView");
            // Both CAMERA and RECORD_AUDIO are asked for in one call. The string resource looked
            // up by that key goes to AbsPermissionCallback with the Activity. Nothing in this
            // class runs on denial, so the caller gets no map for that case from here.
            PermissionTools.showPermissionDescription(mActivity, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, new AbsPermissionCallback(mActivity, ResourceUtil.getString(mActivity, "TK_PERMISSION_DENIED_60005")) {
                @Override
                public void onGrant() {
                    // The launch is posted to the framework handler instead of running inside
                    // onGrant, so it happens after the permission callback has returned.
                    ThinkiveInitializer.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();

                            String videoClassName;
                            // Chooses the screen from videoType. "0" or any casing of "tchat"
                            // picks the TChat pair, "2" and "3" pick one class each, and anything
                            // else, null included (both equals calls return false for null), picks
                            // the AnyChat pair. In both pairs isNewView "0" chooses the ...New
                            // class. Example: videoType "TChat", isNewView "0" opens
                            // TChatQueueWitnessActivityNew.
                            if ("0".equals(transformer.getVideoType()) || "tchat".equalsIgnoreCase(transformer.getVideoType())) {
                                if ("0".equals(isNewView)) {
                                    videoClassName = "com.jalvirex.fxc.tchat.video.queue.TChatQueueWitnessActivityNew";
                                } else {
                                    videoClassName = "com.jalvirex.fxc.tchat.video.queue.TChatQueueWitnessActivity";
                                }
                            } else if ("2".equals(transformer.getVideoType())) {
                                videoClassName = "com.jalvirex.fxc.cloudroomvideo.video.queue.TChatQueueWitnessActivity";
                            } else if ("3".equals(transformer.getVideoType())) {
                                videoClassName = "com.jalvirex.fxc.trtc.TrtcQueueActivity";
                            } else {
                                if ("0".equals(isNewView)) {
                                    videoClassName = "com.jalvirex.fxc.anychat.activities.AnyChatApplyWitnessActivityNew";
                                } else {
                                    videoClassName = "com.jalvirex.fxc.anychat.activities.AnyChatApplyWitnessActivity";
                                }
                            }

                            // The full parameter map and the parsed transformer go as separate
                            // extras, so the target activity can read both the typed fields and
                            // any extra key that IntentTransformer does not model.
                            intent.putExtra("intent_all_params", paramsMap);
                            intent.setClassName(mActivity, videoClassName);
                            intent.putExtra(BaseConstant.INTENT_TRANS_PARAMS, transformer);
                            // The listener fires once the witness screen sends its result back.
                            // Only a JSONObject result is passed on; any other result type leads
                            // to no call on resultCallback.
                            ActivityHelper.startActivityForCallback(mActivity, intent, new TkCallbackManager.OnCallbackListener() {
                                @Override
                                public void onCallback(Object result, Map extras) {
                                    if (result instanceof JSONObject && resultCallback != null) {
                                        Gson gson = new Gson();
                                        // Gson maps every top-level JSON value to a String. A
                                        // nested object or array in the result would not match
                                        // Map<String, String>, and the parse would throw inside
                                        // the callback.
                                        Map<String, String> resultMap = gson.fromJson(result.toString(), new TypeToken<Map<String, String>>() {
                                        }.getType());
                                        // A result that carries its own error_no is passed through
                                        // unchanged; one without it is treated as a normal end of
                                        // the witness and gets "0" plus a fixed completion
                                        // message.
                                        if (!resultMap.containsKey("error_no")) {
                                            resultMap.put("error_no", "0");
                                            resultMap.put("error_info", "见证结束");
                                        }
                                        resultCallback.onPluginResult(resultMap);
                                    }
                                }
                            });
                        }
                    });

                }
            });

        }
    }

    /**
     * Opens the local face liveness screen with startActivityForResult and builds the result map
     * itself from the extras and files it returns: the face image and action images as base64,
     * plus optional video and signature data.
     */
    public static class FaceLivenessBuilder {

        private final Activity mActivity;

        /**
         * Defaults are sent when no setter is called: actionGroup "0", 480 by 640 video, and a
         * null mainColor.
         */
        private String actionGroup = "0";  // 动作组
        /**
         * No setter exists for this field in the builder, so the intent always carries "0" here.
         */
        private String isNeedRecord = "0";  // 是否录制视频
        private int videoWidth = 480;
        private int videoHeight = 640;
        private String mainColor;

        private IPluginCallback resultCallback;

        public FaceLivenessBuilder(Activity activity) {
            mActivity = activity;
        }

        @NonNull
        public FaceLivenessBuilder videoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            return this;
        }

        @NonNull
        public FaceLivenessBuilder videoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            return this;
        }

        @NonNull
        public FaceLivenessBuilder setActionGroup(@NonNull String actionGroup) {
            this.actionGroup = actionGroup;
            return this;
        }

        @NonNull
        public FaceLivenessBuilder mainColor(@NonNull String mainColor) {
            this.mainColor = mainColor;
            return this;
        }

        /**
         * Same entry contract as the other builders: a null callback throws, and off the UI thread
         * the launch is posted with runOnUiThread.
         */
        public void start(@NonNull IPluginCallback videoCallback) {
            if (videoCallback == null) {
                throw new IllegalStateException("callback == null");
            }
            this.resultCallback = videoCallback;
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startFaceLivenessActivity();
                    }
                });
            } else {
                startFaceLivenessActivity();
            }
        }

        /**
         * Only CAMERA is asked for here, unlike the recording builders, which also ask for
         * RECORD_AUDIO. The launch happens directly inside onGrant, with no post to the framework
         * handler.
         */
        private void startFaceLivenessActivity() {
            PermissionTools.showPermissionDescription(mActivity, new String[]{"android.permission.CAMERA"}, new AbsPermissionCallback(mActivity, ResourceUtil.getString(mActivity, "TK_PERMISSION_DENIED_60007")) {
                @Override
                public void onGrant() {
                    Intent intent = new Intent();
                    intent.setClassName(mActivity, "com.jalvirex.faceliveness.FaceLivenessActivity");
                    intent.putExtra("isNeedRecord", isNeedRecord);
                    intent.putExtra("videoWidth", videoWidth);
                    intent.putExtra("videoHeight", videoHeight);
                    intent.putExtra("actionGroup", actionGroup);
                    intent.putExtra("mainColor", mainColor);
                    // Each value goes as its own extra: widths and heights as int, the rest as
                    // String. The anonymous ActivityCallback builds exactly one result map per
                    // returned activity result and hands it to resultCallback at the end.
                    ActivityHelper.startActivityForResult(mActivity, intent, 666, new ActivityHelper.ActivityCallback() {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            com.android.thinkive.framework.util.Log.d("on FaceLivenessActivity Result : " + resultCode);
                            // The same map is filled by either the success branch or the failure
                            // branch; both paths fall through to the single onPluginResult call
                            // below.
                            Map<String, String> resultMap = new HashMap<>();
                            // Only RESULT_OK is treated as success. Any other code, including a
                            // back-press cancel, goes to the else branch, which reads the error
                            // fields from data when data is present.
                            if (resultCode == Activity.RESULT_OK) {
                                try {
                                    // 人脸照片
                                    final String faceImage = data.getStringExtra("faceImage");
                                    // 动作照片
                                    final ArrayList<String> actionImage = data.getStringArrayListExtra("actionImage");
                                    // 视频文件路径
                                    final String videoPath = data.getStringExtra("videoPath");
                                    // 人脸和动作照片签名数据
                                    final ArrayList<String> faceImageSign = data.getStringArrayListExtra("faceImageSign");

                                    // A missing extra reads as 0, which the formatting below turns
                                    // into "0" for start_time and 0 for video_length.
                                    final long startTime = data.getLongExtra("startTime", 0L);
                                    final long videoLength = data.getLongExtra("videoLength", 0L);
                                    // error_no is put before any file is read. If a read below
                                    // throws, the catch below turns it into "-1".
                                    resultMap.put("error_no", "0");
                                    // The face image file is read whole and prefixed as a JPEG
                                    // data URI. A null faceImage or a null data makes this line
                                    // throw, and the catch below then turns the map into a
                                    // failure.
                                    resultMap.put("base64", "data:image/jpg;base64," + Base64Utils.getBase64FromInputStream(new FileInputStream(faceImage)));
                                    // Video fields are added only when a video path came back, so
                                    // a result without a recording has no videoBase64, start_time
                                    // or video_length keys.
                                    if (!TextUtils.isEmpty(videoPath)) {
                                        resultMap.put("videoBase64", "data:video/mp4;base64," + Base64Utils.getBase64FromInputStream(new FileInputStream(videoPath)));
                                        // A positive millisecond timestamp is formatted in the
                                        // device's default time zone as "yyyy-MM-dd HH:mm:ss";
                                        // zero or a negative value gives the literal "0".
                                        resultMap.put("start_time", startTime > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(startTime)) : "0");
                                        // Converts milliseconds to whole seconds by integer
                                        // division: 12345 ms gives "12", 999 ms gives "0", and a
                                        // non-positive length also gives "0".
                                        resultMap.put("video_length", "" + (videoLength > 0 ? (videoLength / 1000) : 0L));
                                    }
                                    // Each action image is read and base64-encoded in list order,
                                    // and the parts are joined with "|" and no trailing separator:
                                    // three files give "a|b|c". A null or empty list leaves
                                    // actionBase64 out of the map.
                                    if (actionImage != null && actionImage.size() > 0) {
                                        StringBuffer sb = new StringBuffer();
                                        for (int i = 0; i < actionImage.size(); i++) {
                                            sb.append(Base64Utils.getBase64FromInputStream(new FileInputStream(actionImage.get(i))));
                                            if (i < (actionImage.size() - 1)) {
                                                sb.append("|");
                                            }
                                        }
                                        resultMap.put("actionBase64", sb.toString());
                                    }

                                    // The first signature belongs to the face image and goes to
                                    // base64Sign. The others go, in order, to a JSON array string:
                                    // ["f","s1","s2"] gives base64Sign "f" and actionBase64Signs
                                    // ["s1","s2"], and a single entry gives "[]".
                                    if (faceImageSign != null && faceImageSign.size() > 0) {
                                        resultMap.put("base64Sign", faceImageSign.get(0));
                                        JSONArray actionSignArray = new JSONArray();
                                        if (faceImageSign.size() > 1) {
                                            for (int i = 1; i < faceImageSign.size(); i++) {
                                                actionSignArray.put(faceImageSign.get(i));
                                            }
                                        }
                                        resultMap.put("actionBase64Signs", actionSignArray.toString());
                                    }
                                } catch (Exception e) {
                                    // Any failure while reading the returned files ends up here.
                                    // The map built so far is still handed to resultCallback
                                    // below as a failure, so the caller always gets exactly one
                                    // result per activity result.
                                    e.printStackTrace();
                                    // Any error_no and error_info put before the exception are
                                    // overwritten here. Any base64 entries added before the
                                    // failure stay in the map that is delivered.
                                    resultMap.put("error_no", "-1");
                                    resultMap.put("error_info", "人脸识别失败");
                                }
                            } else {
                                // data may be null, for example on a cancel that returns no
                                // Intent, so both reads fall back to null, and the defaults below
                                // take over.
                                try {
                                    String errNo = data != null ? data.getStringExtra("error_no") : null;
                                    String errMsg = data != null ? data.getStringExtra("error_info") : null;
                                    // An empty or missing code becomes "-1" and an empty message
                                    // becomes the fixed failure text, so the failure map always
                                    // has both keys.
                                    resultMap.put("error_no", TextUtils.isEmpty(errNo) ? "-1" : errNo);
                                    resultMap.put("error_info", TextUtils.isEmpty(errMsg) ? "人脸识别失败" : errMsg);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs after either branch, so each activity result reaches the caller
                            // exactly once, success or failure.
                            resultCallback.onPluginResult(resultMap);
                        }
                    });

                }
            });

        }

    }

    /**
     * Opens the TChat liveness screen with a plain startActivity. The result returns through a
     * TkCallbackManager listener registered under a generated callbackId, which the screen
     * receives as an intent extra.
     */
    public static class TchatFaceLivenessBuilder {

        private final Activity mActivity;
        private int videoWidth;
        private int videoHeight;
        private String actionGroup = "0";  // 动作组
        private String mainColor;

        private IRecordVideoCallback resultCallback;

        private String url;

        private String faceDetectFuncNo;
        private String faceDetectCompositeFuncNo;

        /**
         * Sent to the screen unchanged; 5 is used when the setter is not called.
         */
        private int maxFailureCountPerFaceDetect = 5;


        /**
         * Sent as its JSON text, and only when non-null.
         */
        private JSONObject requestHeaders;

        public TchatFaceLivenessBuilder(Activity activity) {
            mActivity = activity;
        }

        @NonNull
        public TchatFaceLivenessBuilder videoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            return this;
        }

        @NonNull
        public TchatFaceLivenessBuilder videoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            return this;
        }

        @NonNull
        public TchatFaceLivenessBuilder setActionGroup(@NonNull String actionGroup) {
            this.actionGroup = actionGroup;
            return this;
        }

        @NonNull
        public TchatFaceLivenessBuilder mainColor(@NonNull String mainColor) {
            this.mainColor = mainColor;
            return this;
        }

        @NonNull
        public TchatFaceLivenessBuilder url(@NonNull String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public TchatFaceLivenessBuilder faceDetectFuncNo(@NonNull String faceDetectFuncNo) {
            this.faceDetectFuncNo = faceDetectFuncNo;
            return this;
        }

        @NonNull
        public TchatFaceLivenessBuilder faceDetectCompositeFuncNo(@NonNull String faceDetectCompositeFuncNo) {
            this.faceDetectCompositeFuncNo = faceDetectCompositeFuncNo;
            return this;
        }

        @NonNull
        public TchatFaceLivenessBuilder maxFailureCountPerFaceDetect(int maxFailureCountPerFaceDetect) {
            this.maxFailureCountPerFaceDetect = maxFailureCountPerFaceDetect;
            return this;
        }

        @NonNull
        @Deprecated
        public TchatFaceLivenessBuilder maxFailureCountPerFaceCompare(int maxFailureCountPerFaceCompare) {
            return this;
        }

        public TchatFaceLivenessBuilder requestHeaders(@NonNull JSONObject requestHeaders) {
            this.requestHeaders = requestHeaders;
            return this;
        }

        /**
         * Same entry rules as the other builders: null throws, and the work moves to the UI thread
         * when needed. The stored resultCallback is what the registered listener calls later.
         */
        public void start(@NonNull IRecordVideoCallback videoCallback) {
            if (videoCallback == null) {
                throw new IllegalStateException("callback == null");
            }
            this.resultCallback = videoCallback;
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startVideoActivity();
                    }
                });
            } else {
                startVideoActivity();
            }
        }

        /**
         * The listener is registered before the permission prompt, so the id is already known to
         * TkCallbackManager when the screen starts with it. It is removed either on the first
         * callback or on permission denial.
         */
        private void startVideoActivity() {
            // The generated flow number is concatenated into a String because the manager and the
            // intent extra both use the id in String form.
            final String callbackId = "" + FlowNoGenerater.getInstance().generaterFlowNo();
            // The listener is kept by TkCallbackManager under callbackId, which keeps it alive
            // after this method returns.
            TkCallbackManager.getInstance().register(callbackId, new TkCallbackManager.OnCallbackListener() {
                @Override
                public void onCallback(final Object result, Map extras) {
                    // Removed before anything else, so the listener acts as a one-shot: a second
                    // result sent under the same id would find no listener.
                    TkCallbackManager.getInstance().unRegister(callbackId);
                    Log.d("onCallback >> " + result);
                    // Only a JSONObject result is turned into a map and forwarded. Unlike the
                    // witness builder, no default error_no is added, so the map holds exactly the
                    // result's top-level keys as strings.
                    if (result instanceof JSONObject && resultCallback != null) {
                        Gson gson = new Gson();
                        Map<String, String> resultMap = gson.fromJson(result.toString(), new TypeToken<Map<String, String>>() {
                        }.getType());
                        resultCallback.onVideoResult(resultMap);
                    }
                }
            });
            // CAMERA and RECORD_AUDIO are asked for together; the resource text looked up under
            // the given key goes with the Activity into the permission callback.
            PermissionTools.showPermissionDescription(mActivity, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, new AbsPermissionCallback(mActivity, ResourceUtil.getString(mActivity, "TK_PERMISSION_DENIED_60059")) {
                @Override
                public void onGrant() {
                    // Posted to the framework handler, so the intent is built after onGrant
                    // returns. All field values are read at that moment, so setter calls made
                    // before the post runs are included.
                    ThinkiveInitializer.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClassName(mActivity, "com.jalvirex.fxc.tchatliveness.activity.TChatFaceLivenessActivity");
                            intent.putExtra("url", url);
                            intent.putExtra("faceDetectFuncNo", faceDetectFuncNo);
                            intent.putExtra("faceDetectCompositeFuncNo", faceDetectCompositeFuncNo);
                            intent.putExtra("maxFailureCountPerFaceDetect", maxFailureCountPerFaceDetect);
                            intent.putExtra("mainColor", mainColor);
                            intent.putExtra("actionGroup", actionGroup);
                            // The screen must send its result back under this exact id; this is
                            // the only link between the launched activity and the listener above.
                            intent.putExtra("callbackId", callbackId);
                            if (requestHeaders != null) {
                                intent.putExtra("requestHeaders", requestHeaders.toString());
                            }
                            // A plain startActivity: no request code is used, and results return
                            // only through TkCallbackManager.
                            mActivity.startActivity(intent);
                        }
                    });
                }

                // After the base denial handling, the listener is removed, so a denied launch
                // leaves no entry in TkCallbackManager and the caller's callback is not called
                // from here.
                @Override
                public void onDenied(List<String> permissions) {
                    super.onDenied(permissions);
                    TkCallbackManager.getInstance().unRegister(callbackId);
                }
            });

        }

    }

    /**
     * Opens the one-way SmartVideoActivity for an automatic recording session. The intent carries
     * question text, prompt words, upload settings and face-check limits, and the result returns
     * through a callbackId listener.
     */
    public static class VideoRecordAutoBuilder {
        private final Activity mActivity;

        private String aliYunToken, aliYunKey, aliYunUrl;
        private String prepareWords, endWords;
        /**
         * Sent as "1" unless the setter replaces it.
         */
        private String resultType = "1";
        private int videoWidth;
        private int videoHeight;
        private String mainColor;

        private String questionJson;  // 问题字符串
        private String uploadTipString;  // 上传视频期间的提示语

        private String url;

        private String faceDetectFuncNo;
        private String faceDetectCompositeFuncNo;
        private int faceDetectInterval;

        /**
         * Defaults used when no setter is called: 5 per face detection, and 3 for each of the
         * other per-step and total failure limits.
         */
        private int maxFailureCountPerFaceDetect = 5;
        private int maxFailureCountPerFaceCompare = 3;
        private int totalFaceDetectFailureCount = 3;
        private int totalFaceCompareFailureCount = 3;
        private int totalNoVoiceFailureCount = 3;
        private int totalWrongAnswerFailureCount = 3;

        private JSONObject requestHeaders;

        private IRecordVideoCallback resultCallback;

        public VideoRecordAutoBuilder(Activity activity) {
            mActivity = activity;
        }

        @NonNull
        public VideoRecordAutoBuilder aliYunToken(String token) {
            this.aliYunToken = token;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder aliYunKey(String key) {
            this.aliYunKey = key;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder aliYunUrl(String aliYunUrl) {
            this.aliYunUrl = aliYunUrl;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder prepareWords(String prepare) {
            this.prepareWords = prepare;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder endWords(String end) {
            this.endWords = end;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder resultType(String resultType) {
            this.resultType = resultType;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder videoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder videoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder mainColor(String mainColor) {
            this.mainColor = mainColor;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder questionJson(String questionJson) {
            this.questionJson = questionJson;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder faceDetectInterval(int faceDetectInterval) {
            this.faceDetectInterval = faceDetectInterval;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder url(String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder faceDetectFuncNo(String faceDetectFuncNo) {
            this.faceDetectFuncNo = faceDetectFuncNo;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder faceDetectCompositeFuncNo(String faceDetectCompositeFuncNo) {
            this.faceDetectCompositeFuncNo = faceDetectCompositeFuncNo;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder uploadTipString(String uploadTipString) {
            this.uploadTipString = uploadTipString;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder maxFailureCountPerFaceDetect(int maxFailureCountPerFaceDetect) {
            this.maxFailureCountPerFaceDetect = maxFailureCountPerFaceDetect;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder maxFailureCountPerFaceCompare(int maxFailureCountPerFaceCompare) {
            this.maxFailureCountPerFaceCompare = maxFailureCountPerFaceCompare;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder totalFaceDetectFailureCount(int totalFaceDetectFailureCount) {
            this.totalFaceDetectFailureCount = totalFaceDetectFailureCount;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder totalFaceCompareFailureCount(int totalFaceCompareFailureCount) {
            this.totalFaceCompareFailureCount = totalFaceCompareFailureCount;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder totalNoVoiceFailureCount(int totalNoVoiceFailureCount) {
            this.totalNoVoiceFailureCount = totalNoVoiceFailureCount;
            return this;
        }

        @NonNull
        public VideoRecordAutoBuilder totalWrongAnswerFailureCount(int totalWrongAnswerFailureCount) {
            this.totalWrongAnswerFailureCount = totalWrongAnswerFailureCount;
            return this;
        }

        public VideoRecordAutoBuilder requestHeaders(@NonNull JSONObject requestHeaders) {
            this.requestHeaders = requestHeaders;
            return this;
        }


        /**
         * Validates only the callback and stores it, then runs the launch on the UI thread,
         * directly or through runOnUiThread.
         */
        public void start(@NonNull IRecordVideoCallback videoCallback) {
            if (videoCallback == null) {
                throw new IllegalStateException("callback == null");
            }
            this.resultCallback = videoCallback;
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startVideoActivity();
                    }
                });
            } else {
                startVideoActivity();
            }
        }

        /**
         * Same register, prompt, post, launch order as the other recording builders. The listener
         * is registered first and removed on the first result or on denial.
         */
        private void startVideoActivity() {
            final String callbackId = "" + FlowNoGenerater.getInstance().generaterFlowNo();
            TkCallbackManager.getInstance().register(callbackId, new TkCallbackManager.OnCallbackListener() {
                @Override
                public void onCallback(final Object result, Map extras) {
                    TkCallbackManager.getInstance().unRegister(callbackId);
                    Log.d("onCallback >> " + result);
                    if (result instanceof JSONObject && resultCallback != null) {
                        Gson gson = new Gson();
                        Map<String, String> resultMap = gson.fromJson(result.toString(), new TypeToken<Map<String, String>>() {
                        }.getType());
                        resultCallback.onVideoResult(resultMap);
                    }
                }
            });
            // Asks for camera and microphone together, with the denial resource key
            // "TK_PERMISSION_DENIED_60026", which VHVideoRecordAutoBuilder also uses.
            PermissionTools.showPermissionDescription(mActivity, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, new AbsPermissionCallback(mActivity, ResourceUtil.getString(mActivity, "TK_PERMISSION_DENIED_60026")) {
                @Override
                public void onGrant() {
                    ThinkiveInitializer.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            // Resolved by class name in the caller's package context; the class is
                            // not referenced at compile time.
                            intent.setClassName(mActivity, "com.jalvirex.onewayvideo.SmartVideoActivity");
                            intent.putExtra("questionJson", questionJson);
                            intent.putExtra("uploadTipString", uploadTipString);

                            intent.putExtra("url", url);
                            intent.putExtra("prepareWords", prepareWords);
                            intent.putExtra("endWords", endWords);

                            intent.putExtra("resultType", resultType);
                            intent.putExtra("aliYunToken", aliYunToken);
                            intent.putExtra("aliYunKey", aliYunKey);
                            intent.putExtra("aliYunUrl", aliYunUrl);

                            intent.putExtra("faceDetectFuncNo", faceDetectFuncNo);
                            intent.putExtra("faceDetectCompositeFuncNo", faceDetectCompositeFuncNo);
                            intent.putExtra("faceDetectInterval", faceDetectInterval);

                            intent.putExtra("uploadTipString", uploadTipString);

                            // The failure limits go as int extras under the same names as the
                            // builder fields, so the receiving screen must read them as ints.
                            intent.putExtra("maxFailureCountPerFaceDetect", maxFailureCountPerFaceDetect);
                            intent.putExtra("maxFailureCountPerFaceCompare", maxFailureCountPerFaceCompare);
                            intent.putExtra("totalFaceDetectFailureCount", totalFaceDetectFailureCount);
                            intent.putExtra("totalFaceCompareFailureCount", totalFaceCompareFailureCount);
                            intent.putExtra("totalNoVoiceFailureCount", totalNoVoiceFailureCount);
                            intent.putExtra("totalWrongAnswerFailureCount", totalWrongAnswerFailureCount);

                            intent.putExtra("mainColor", mainColor);

                            // The id that ties this launch to the listener registered above.
                            intent.putExtra("callbackId", callbackId);
                            if (requestHeaders != null) {
                                intent.putExtra("requestHeaders", requestHeaders.toString());
                            }
                            mActivity.startActivity(intent);
                        }
                    });
                }

                @Override
                public void onDenied(List<String> permissions) {
                    super.onDenied(permissions);
                    TkCallbackManager.getInstance().unRegister(callbackId);
                }
            });

        }
    }

    /**
     * Opens a recording screen where the user reads a given text. shortestTime and readString are
     * checked synchronously before any thread hop or permission prompt, and the result returns
     * through a callbackId listener.
     */
    public static class VideoRecordSelfBuilder {
        private final Activity mActivity;
        /**
         * No default: unlike VideoRecordAutoBuilder, resultType goes as null unless the setter is
         * called.
         */
        private String resultType;

        private int videoWidth;
        private int videoHeight;

        private String readString;

        private String tipHeadString;

        /**
         * Defaults of 10 and 20 go into the intent as ints. start() rejects a shortestTime below
         * 5.
         */
        private int shortestTime = 10;
        private int longestTime = 20;


        private JSONObject requestHeaders;

        private IRecordVideoCallback resultCallback;

        public VideoRecordSelfBuilder(Activity activity) {
            mActivity = activity;
        }

        @NonNull
        public VideoRecordSelfBuilder shortestTime(int shortestTime) {
            this.shortestTime = shortestTime;
            return this;
        }

        @NonNull
        public VideoRecordSelfBuilder longestTime(int longestTime) {
            this.longestTime = longestTime;
            return this;
        }

        @NonNull
        public VideoRecordSelfBuilder readString(String readString) {
            this.readString = readString;
            return this;
        }

        @NonNull
        public VideoRecordSelfBuilder tipHeadString(String tip) {
            this.tipHeadString = tip;
            return this;
        }

        @NonNull
        public VideoRecordSelfBuilder resultType(String resultType) {
            this.resultType = resultType;
            return this;
        }

        @NonNull
        public VideoRecordSelfBuilder videoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            return this;
        }

        @NonNull
        public VideoRecordSelfBuilder videoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            return this;
        }

        public VideoRecordSelfBuilder requestHeaders(@NonNull JSONObject requestHeaders) {
            this.requestHeaders = requestHeaders;
            return this;
        }


        /**
         * Checks run in a fixed order after the callback is stored: the minimum duration first,
         * then the read text. When both are invalid, only -600301 is reported. Errors are
         * delivered on the caller's thread through onVideoResult, and nothing is launched.
         */
        public void start(@NonNull IRecordVideoCallback videoCallback) {
            if (videoCallback == null) {
                throw new IllegalStateException("callback == null");
            }
            this.resultCallback = videoCallback;
            // Boundary example: 5 passes, 4 reports -600301. A zero or negative value also fails.
            if (shortestTime < 5) {
                Map<String, String> map = new HashMap<>();
                map.put("error_no", "-600301");
                map.put("error_info", "最小录制时长不能小于5秒");
                resultCallback.onVideoResult(map);
                return;
            }
            // TextUtils.isEmpty treats both null and "" as empty, so an unset readString reports
            // -600303.
            if (TextUtils.isEmpty(readString)) {
                Map<String, String> map = new HashMap<>();
                map.put("error_no", "-600303");
                map.put("error_info", "朗读语不能为空");
                resultCallback.onVideoResult(map);
                return;
            }

            // Past validation, the launch follows the same UI-thread rule as the other builders.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startVideoActivity();
                    }
                });
            } else {
                startVideoActivity();
            }
        }

        /**
         * Registers a one-shot listener under a new callbackId, then asks for permissions, and
         * only after onGrant posts the launch of RecordVideoActivity.
         */
        private void startVideoActivity() {
            final String callbackId = "" + FlowNoGenerater.getInstance().generaterFlowNo();
            TkCallbackManager.getInstance().register(callbackId, new TkCallbackManager.OnCallbackListener() {
                @Override
                public void onCallback(final Object result, Map extras) {
                    TkCallbackManager.getInstance().unRegister(callbackId);
                    Log.d("onCallback >> " + result);
                    if (result instanceof JSONObject && resultCallback != null) {
                        Gson gson = new Gson();
                        Map<String, String> resultMap = gson.fromJson(result.toString(), new TypeToken<Map<String, String>>() {
                        }.getType());
                        resultCallback.onVideoResult(resultMap);
                    }
                }
            });
            // Denial text key "TK_PERMISSION_DENIED_60030". On denial the listener is removed in
            // onDenied below.
            PermissionTools.showPermissionDescription(mActivity, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, new AbsPermissionCallback(mActivity, ResourceUtil.getString(mActivity, "TK_PERMISSION_DENIED_60030")) {
                @Override
                public void onGrant() {
                    ThinkiveInitializer.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent videoIntent = new Intent();
                            // The target activity is named by string, so a rename on the receiving
                            // side is not caught at compile time.
                            videoIntent.setClassName(mActivity, "com.jalvirex.account.v4.mobile.account.activitys.RecordVideoActivity");
                            videoIntent.putExtra("longestTime", longestTime);

                            videoIntent.putExtra("shortestTime", shortestTime);

                            videoIntent.putExtra("readString", readString);

                            videoIntent.putExtra("videoWidth", videoWidth);
                            videoIntent.putExtra("videoHeight", videoHeight);

                            videoIntent.putExtra("tipHeadString", tipHeadString);

                            // Same id handshake: the recording screen must report back under this
                            // id for onVideoResult to be called.
                            videoIntent.putExtra("callbackId", callbackId);

                            videoIntent.putExtra("resultType", resultType);
                            if (requestHeaders != null) {
                                videoIntent.putExtra("requestHeaders", requestHeaders.toString());
                            }
                            mActivity.startActivity(videoIntent);
                        }
                    });
                }

                @Override
                public void onDenied(List<String> permissions) {
                    super.onDenied(permissions);
                    TkCallbackManager.getInstance().unRegister(callbackId);
                }
            });

        }
    }

    /**
     * Also opens SmartVideoActivity, but passes structured Question objects and tip and video
     * paths for each failure case, instead of a question JSON string.
     */
    public static class VHVideoRecordAutoBuilder {

        private final Activity mActivity;

        private String aliYunToken, aliYunKey, aliYunUrl;
        private String prepareWords, endWords;
        private int videoWidth;
        private int videoHeight;
        private String mainColor;

        /**
         * Sent with putParcelableArrayListExtra, so each Question is written through its
         * Parcelable methods and rebuilt by CREATOR on the receiving side.
         */
        private ArrayList<Question> questions;  // 问题

        private String faceDetectFailTip;  // 错误提示
        private String faceDetectFailVideo;
        private String faceCompareFailTip;
        private String faceCompareFailVideo;

        private String faceMoreThanOneTip;
        private String faceMoreThanOneVideo;

        private String noAnswerTip;
        private String noAnswerVideo;
        private String endVideo;

        private String uploadTipString;  // 上传视频期间的提示语


        private String url;

        private String faceDetectFuncNo;
        private String faceDetectCompositeFuncNo;
        private int faceDetectInterval;

        /**
         * Same defaults as VideoRecordAutoBuilder: 5 for per-detect failures and 3 for every other
         * limit.
         */
        private int maxFailureCountPerFaceDetect = 5;
        private int maxFailureCountPerFaceCompare = 3;
        private int totalFaceDetectFailureCount = 3;
        private int totalFaceCompareFailureCount = 3;
        private int totalNoVoiceFailureCount = 3;
        private int totalWrongAnswerFailureCount = 3;

        private JSONObject requestHeaders;

        private IRecordVideoCallback resultCallback;

        public VHVideoRecordAutoBuilder(Activity activity) {
            mActivity = activity;
        }

        @NonNull
        public VHVideoRecordAutoBuilder aliYunToken(String token) {
            this.aliYunToken = token;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder aliYunKey(String key) {
            this.aliYunKey = key;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder aliYunUrl(String aliYunUrl) {
            this.aliYunUrl = aliYunUrl;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder prepareWords(String prepare) {
            this.prepareWords = prepare;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder endWords(String end) {
            this.endWords = end;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder endVideo(String endVideo) {
            this.endVideo = endVideo;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder videoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder videoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder mainColor(String mainColor) {
            this.mainColor = mainColor;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder questions(ArrayList<Question> questions) {
            this.questions = questions;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder faceDetectFailTip(String faceDetectFailTip) {
            this.faceDetectFailTip = faceDetectFailTip;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder faceDetectFailVideo(String faceDetectFailVideo) {
            this.faceDetectFailVideo = faceDetectFailVideo;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder faceCompareFailTip(String faceCompareFailTip) {
            this.faceCompareFailTip = faceCompareFailTip;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder faceCompareFailVideo(String faceCompareFailVideo) {
            this.faceCompareFailVideo = faceCompareFailVideo;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder faceMoreThanOneTip(String faceMoreThanOneTip) {
            this.faceMoreThanOneTip = faceMoreThanOneTip;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder faceMoreThanOneVideo(String faceMoreThanOneVideo) {
            this.faceMoreThanOneVideo = faceMoreThanOneVideo;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder noAnswerTip(String noAnswerTip) {
            this.noAnswerTip = noAnswerTip;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder noAnswerVideo(String noAnswerVideo) {
            this.noAnswerVideo = noAnswerVideo;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder faceDetectInterval(int faceDetectInterval) {
            this.faceDetectInterval = faceDetectInterval;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder url(String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder faceDetectFuncNo(String faceDetectFuncNo) {
            this.faceDetectFuncNo = faceDetectFuncNo;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder faceDetectCompositeFuncNo(String faceDetectCompositeFuncNo) {
            this.faceDetectCompositeFuncNo = faceDetectCompositeFuncNo;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder uploadTipString(String uploadTipString) {
            this.uploadTipString = uploadTipString;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder maxFailureCountPerFaceDetect(int maxFailureCountPerFaceDetect) {
            this.maxFailureCountPerFaceDetect = maxFailureCountPerFaceDetect;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder maxFailureCountPerFaceCompare(int maxFailureCountPerFaceCompare) {
            this.maxFailureCountPerFaceCompare = maxFailureCountPerFaceCompare;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder totalFaceDetectFailureCount(int totalFaceDetectFailureCount) {
            this.totalFaceDetectFailureCount = totalFaceDetectFailureCount;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder totalFaceCompareFailureCount(int totalFaceCompareFailureCount) {
            this.totalFaceCompareFailureCount = totalFaceCompareFailureCount;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder totalNoVoiceFailureCount(int totalNoVoiceFailureCount) {
            this.totalNoVoiceFailureCount = totalNoVoiceFailureCount;
            return this;
        }

        @NonNull
        public VHVideoRecordAutoBuilder totalWrongAnswerFailureCount(int totalWrongAnswerFailureCount) {
            this.totalWrongAnswerFailureCount = totalWrongAnswerFailureCount;
            return this;
        }

        public VHVideoRecordAutoBuilder requestHeaders(@NonNull JSONObject requestHeaders) {
            this.requestHeaders = requestHeaders;
            return this;
        }


        /**
         * Stores the callback after the null check and runs startVideoActivity on the UI thread.
         */
        public void start(@NonNull IRecordVideoCallback videoCallback) {
            if (videoCallback == null) {
                throw new IllegalStateException("callback == null");
            }
            this.resultCallback = videoCallback;
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startVideoActivity();
                    }
                });
            } else {
                startVideoActivity();
            }
        }

        /**
         * Same sequence as the other recording builders: register the listener under a new id,
         * prompt for camera and microphone, post the launch after grant, and remove the listener
         * on denial or first result.
         */
        private void startVideoActivity() {
            final String callbackId = "" + FlowNoGenerater.getInstance().generaterFlowNo();
            TkCallbackManager.getInstance().register(callbackId, new TkCallbackManager.OnCallbackListener() {
                @Override
                public void onCallback(final Object result, Map extras) {
                    TkCallbackManager.getInstance().unRegister(callbackId);
                    Log.d("onCallback >> " + result);
                    if (result instanceof JSONObject && resultCallback != null) {
                        Gson gson = new Gson();
                        Map<String, String> resultMap = gson.fromJson(result.toString(), new TypeToken<Map<String, String>>() {
                        }.getType());
                        resultCallback.onVideoResult(resultMap);
                    }
                }
            });
            PermissionTools.showPermissionDescription(mActivity, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, new AbsPermissionCallback(mActivity, ResourceUtil.getString(mActivity, "TK_PERMISSION_DENIED_60026")) {
                @Override
                public void onGrant() {
                    ThinkiveInitializer.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClassName(mActivity, "com.jalvirex.onewayvideo.SmartVideoActivity");
                            // The list is sent as an ArrayList extra. Editing the list after
                            // start() but before the posted launch runs changes what is sent,
                            // because the field holds the caller's list and not a copy made here.
                            intent.putParcelableArrayListExtra("questions", questions);
                            intent.putExtra("faceDetectFailTip", faceDetectFailTip);
                            intent.putExtra("faceDetectFailVideo", faceDetectFailVideo);
                            intent.putExtra("faceCompareFailTip", faceCompareFailTip);
                            intent.putExtra("faceCompareFailVideo", faceCompareFailVideo);

                            intent.putExtra("faceMoreThanOneTip", faceMoreThanOneTip);
                            intent.putExtra("faceMoreThanOneVideo", faceMoreThanOneVideo);

                            intent.putExtra("noAnswerTip", noAnswerTip);
                            intent.putExtra("noAnswerVideo", noAnswerVideo);
                            intent.putExtra("uploadTipString", uploadTipString);

                            intent.putExtra("aliYunToken", aliYunToken);
                            intent.putExtra("aliYunKey", aliYunKey);
                            intent.putExtra("aliYunUrl", aliYunUrl);

                            intent.putExtra("url", url);
                            intent.putExtra("prepareWords", prepareWords);
                            intent.putExtra("endWords", endWords);
                            intent.putExtra("endVideo", endVideo);

                            intent.putExtra("faceDetectFuncNo", faceDetectFuncNo);
                            intent.putExtra("faceDetectCompositeFuncNo", faceDetectCompositeFuncNo);
                            intent.putExtra("faceDetectInterval", faceDetectInterval);

                            intent.putExtra("uploadTipString", uploadTipString);

                            intent.putExtra("maxFailureCountPerFaceDetect", maxFailureCountPerFaceDetect);
                            intent.putExtra("maxFailureCountPerFaceCompare", maxFailureCountPerFaceCompare);
                            intent.putExtra("totalFaceDetectFailureCount", totalFaceDetectFailureCount);
                            intent.putExtra("totalFaceCompareFailureCount", totalFaceCompareFailureCount);
                            intent.putExtra("totalNoVoiceFailureCount", totalNoVoiceFailureCount);
                            intent.putExtra("totalWrongAnswerFailureCount", totalWrongAnswerFailureCount);

                            intent.putExtra("mainColor", mainColor);

                            // The id under which the launched screen must send its result for
                            // onVideoResult to be called.
                            intent.putExtra("callbackId", callbackId);
                            if (requestHeaders != null) {
                                intent.putExtra("requestHeaders", requestHeaders.toString());
                            }
                            mActivity.startActivity(intent);
                        }
                    });
                }

                @Override
                public void onDenied(List<String> permissions) {
                    super.onDenied(permissions);
                    TkCallbackManager.getInstance().unRegister(callbackId);
                }
            });

        }

        /**
         * Question data for one step of a session. It is sent between activities as a Parcelable,
         * with its fields written and read in one fixed order.
         */
        public static class Question implements Parcelable {
            public String tip_content;  // 文本问题
            public String tip_video;  // 文本问题播放视频路径

            public String failans;  // 错误答案
            public String standardans;  // 标准答案
            /**
             * The only int among the twelve fields; it sits fifth in the parcel order, between
             * standardans and prompt.
             */
            public int wait_time;  // 等待输入时间
            public String prompt;  // 问题提示
            public String standardans_video;  // 标准答案播放视频路径
            public String standardans_tip;  // 标准答案提示文本
            public String failans_video;  // 错误答案播放视频路径
            public String failans_tip;  // 失败提示文本
            public String timeout_video;   // 超时提示视频路径
            public String timeout_tip;  // 超时提示文本


            /**
             * Writes the twelve fields in declaration order. The constructor that takes a Parcel
             * and readFromParcel must read in exactly this order; inserting or moving a field in
             * only one place shifts every later value, and the int read then meets string data.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.tip_content);
                dest.writeString(this.tip_video);
                dest.writeString(this.failans);
                dest.writeString(this.standardans);
                dest.writeInt(this.wait_time);
                dest.writeString(this.prompt);
                dest.writeString(this.standardans_video);
                dest.writeString(this.standardans_tip);
                dest.writeString(this.failans_video);
                dest.writeString(this.failans_tip);
                dest.writeString(this.timeout_video);
                dest.writeString(this.timeout_tip);
            }

            /**
             * Refills an existing instance from a parcel, in the same order as writeToParcel; it
             * must stay in step with both the writer and the parcel constructor.
             */
            public void readFromParcel(Parcel source) {
                this.tip_content = source.readString();
                this.tip_video = source.readString();
                this.failans = source.readString();
                this.standardans = source.readString();
                this.wait_time = source.readInt();
                this.prompt = source.readString();
                this.standardans_video = source.readString();
                this.standardans_tip = source.readString();
                this.failans_video = source.readString();
                this.failans_tip = source.readString();
                this.timeout_video = source.readString();
                this.timeout_tip = source.readString();
            }

            /**
             * Public no-arg constructor, so callers can create a Question and set its public
             * fields directly.
             */
            public Question() {
            }

            /**
             * Used by CREATOR.createFromParcel; it reads the same sequence as readFromParcel.
             */
            protected Question(Parcel in) {
                this.tip_content = in.readString();
                this.tip_video = in.readString();
                this.failans = in.readString();
                this.standardans = in.readString();
                this.wait_time = in.readInt();
                this.prompt = in.readString();
                this.standardans_video = in.readString();
                this.standardans_tip = in.readString();
                this.failans_video = in.readString();
                this.failans_tip = in.readString();
                this.timeout_video = in.readString();
                this.timeout_tip = in.readString();
            }

            /**
             * Returns 0 because no field holds a file descriptor.
             */
            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * The Parcelable factory the platform uses to rebuild Question objects and arrays of
             * them from an intent's extras.
             */
            public static final Creator<Question> CREATOR = new Creator<Question>() {
                @Override
                public Question createFromParcel(Parcel source) {
                    return new Question(source);
                }

                @Override
                public Question[] newArray(int size) {
                    return new Question[size];
                }
            };
        }
    }

    /**
     * Opens the TChat virtual-human recording screen. It passes before, question and after arrays
     * as strings, error tips, disable flags, volume levels and face-check limits. It also asks for
     * storage access, and the result returns through a callbackId listener.
     */
    public static class TchatVhVideoRecordAutoBuilder {
        private final Activity mActivity;

        private String beforeVideoArray;
        private String questionArray;
        private String afterVideoArray;
        private String errorTipJson;
        /**
         * String flags that default to "0", sent to the screen as given; the builder does not
         * parse them.
         */
        private String disableFaceDetect = "0";
        private String disableFaceCompare = "0";
        /**
         * Sent as the int 600 unless replaced; no range check is done here.
         */
        private int startRecordTimeOut = 600;
        private String mainColor;

        private String videoPreviewUrl;
        private String uploadTipString;  // 上传视频期间的提示语

        private String url;

        private String faceDetectFuncNo;
        private String faceDetectCompositeFuncNo;
        private int faceDetectInterval;

        private int maxFailureCountPerFaceDetect = 5;
        private int maxFailureCountPerFaceCompare = 3;
        /**
         * Only this builder sends a per-step no-voice limit, default 3, next to the shared totals.
         */
        private int maxFailureCountPerAsrNoVoice = 3;
        private int totalFaceDetectFailureCount = 3;
        private int totalFaceCompareFailureCount = 3;
        private int totalNoVoiceFailureCount = 3;
        private int totalWrongAnswerFailureCount = 3;

        /**
         * Both volume settings default to 70, and useDetect defaults to true; all three go into
         * the intent as primitive extras.
         */
        private int defaultVolume = 70;
        private int deviceMinVolume = 70;
        private boolean useDetect = true;

        private JSONObject requestHeaders;

        private IRecordVideoCallback resultCallback;

        public TchatVhVideoRecordAutoBuilder(Activity activity) {
            mActivity = activity;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder beforeVideoArray(String beforeVideoArray) {
            this.beforeVideoArray = beforeVideoArray;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder questionArray(String questionArray) {
            this.questionArray = questionArray;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder afterVideoArray(String afterVideoArray) {
            this.afterVideoArray = afterVideoArray;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder errorTipJson(String errorTipJson) {
            this.errorTipJson = errorTipJson;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder disableFaceDetect(String disableFaceDetect) {
            this.disableFaceDetect = disableFaceDetect;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder disableFaceCompare(String disableFaceCompare) {
            this.disableFaceCompare = disableFaceCompare;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder startRecordTimeOut(int startRecordTimeOut) {
            this.startRecordTimeOut = startRecordTimeOut;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder mainColor(String mainColor) {
            this.mainColor = mainColor;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder faceDetectInterval(int faceDetectInterval) {
            this.faceDetectInterval = faceDetectInterval;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder url(String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder videoPreviewUrl(String videoPreviewUrl) {
            this.videoPreviewUrl = videoPreviewUrl;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder faceDetectFuncNo(String faceDetectFuncNo) {
            this.faceDetectFuncNo = faceDetectFuncNo;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder faceDetectCompositeFuncNo(String faceDetectCompositeFuncNo) {
            this.faceDetectCompositeFuncNo = faceDetectCompositeFuncNo;
            return this;
        }

        /**
         * 人脸对比前和视频录制中 是否进行人脸识别
         */
        @NonNull
        public TchatVhVideoRecordAutoBuilder setUseDetect(boolean useDetect) {
            this.useDetect = useDetect;
            return this;
        }


        @NonNull
        public TchatVhVideoRecordAutoBuilder uploadTipString(String uploadTipString) {
            this.uploadTipString = uploadTipString;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder maxFailureCountPerFaceDetect(int maxFailureCountPerFaceDetect) {
            this.maxFailureCountPerFaceDetect = maxFailureCountPerFaceDetect;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder maxFailureCountPerFaceCompare(int maxFailureCountPerFaceCompare) {
            this.maxFailureCountPerFaceCompare = maxFailureCountPerFaceCompare;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder maxFailureCountPerAsrNoVoice(int maxFailureCountPerAsrNoVoice) {
            this.maxFailureCountPerAsrNoVoice = maxFailureCountPerAsrNoVoice;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder totalFaceDetectFailureCount(int totalFaceDetectFailureCount) {
            this.totalFaceDetectFailureCount = totalFaceDetectFailureCount;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder totalFaceCompareFailureCount(int totalFaceCompareFailureCount) {
            this.totalFaceCompareFailureCount = totalFaceCompareFailureCount;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder totalNoVoiceFailureCount(int totalNoVoiceFailureCount) {
            this.totalNoVoiceFailureCount = totalNoVoiceFailureCount;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder totalWrongAnswerFailureCount(int totalWrongAnswerFailureCount) {
            this.totalWrongAnswerFailureCount = totalWrongAnswerFailureCount;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder defaultVolume(int defaultVolume) {
            this.defaultVolume = defaultVolume;
            return this;
        }

        @NonNull
        public TchatVhVideoRecordAutoBuilder deviceMinVolume(int deviceMinVolume) {
            this.deviceMinVolume = deviceMinVolume;
            return this;
        }


        public TchatVhVideoRecordAutoBuilder requestHeaders(@NonNull JSONObject requestHeaders) {
            this.requestHeaders = requestHeaders;
            return this;
        }


        /**
         * Same entry rules: a null callback throws, the callback is stored, and off the UI thread
         * the launch is posted.
         */
        public void start(@NonNull IRecordVideoCallback videoCallback) {
            if (videoCallback == null) {
                throw new IllegalStateException("callback == null");
            }
            this.resultCallback = videoCallback;
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startVideoActivity();
                    }
                });
            } else {
                startVideoActivity();
            }
        }

        /**
         * Registers a one-shot listener before the prompt so the id is valid when the screen
         * starts; it is removed on the first callback or on denial.
         */
        private void startVideoActivity() {
            final String callbackId = "" + FlowNoGenerater.getInstance().generaterFlowNo();
            TkCallbackManager.getInstance().register(callbackId, new TkCallbackManager.OnCallbackListener() {
                @Override
                public void onCallback(final Object result, Map extras) {
                    TkCallbackManager.getInstance().unRegister(callbackId);
                    Log.d("onCallback >> " + result);
                    if (result instanceof JSONObject && resultCallback != null) {
                        Gson gson = new Gson();
                        Map<String, String> resultMap = gson.fromJson(result.toString(), new TypeToken<Map<String, String>>() {
                        }.getType());
                        resultCallback.onVideoResult(resultMap);
                    }
                }
            });
            // Asks for three permissions in one prompt, WRITE_EXTERNAL_STORAGE among them, which
            // the other recording builders do not ask for. The launch starts only through onGrant.
            PermissionTools.showPermissionDescription(mActivity, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.CAMERA",
                    "android.permission.RECORD_AUDIO",
            }, new AbsPermissionCallback(mActivity, ResourceUtil.getString(mActivity, "TK_PERMISSION_DENIED_60072")) {
                @Override
                public void onGrant() {
                    ThinkiveInitializer.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClassName(mActivity, "com.jalvirex.fxc.tchatvh.video.witness.TChatVideoRecordActivity");
                            intent.putExtra("url", url);
                            intent.putExtra("videoPreviewUrl", videoPreviewUrl);

                            intent.putExtra("beforeVideoArray", beforeVideoArray);
                            intent.putExtra("questionArray", questionArray);
                            intent.putExtra("afterVideoArray", afterVideoArray);

                            intent.putExtra("errorTipJson", errorTipJson);
                            intent.putExtra("disableFaceDetect", disableFaceDetect);
                            intent.putExtra("disableFaceCompare", disableFaceCompare);
                            intent.putExtra("startRecordTimeOut", startRecordTimeOut);


                            // Sent as a boolean extra, so the screen must read it with
                            // getBooleanExtra.
                            intent.putExtra("useDetect", useDetect);

                            intent.putExtra("faceDetectFuncNo", faceDetectFuncNo);
                            intent.putExtra("faceDetectCompositeFuncNo", faceDetectCompositeFuncNo);
                            intent.putExtra("faceDetectInterval", faceDetectInterval);

                            intent.putExtra("uploadTipString", uploadTipString);

                            intent.putExtra("maxFailureCountPerFaceDetect", maxFailureCountPerFaceDetect);
                            intent.putExtra("maxFailureCountPerFaceCompare", maxFailureCountPerFaceCompare);

                            intent.putExtra("maxFailureCountPerAsrNoVoice", maxFailureCountPerAsrNoVoice);

                            intent.putExtra("totalFaceDetectFailureCount", totalFaceDetectFailureCount);
                            intent.putExtra("totalFaceCompareFailureCount", totalFaceCompareFailureCount);
                            intent.putExtra("totalNoVoiceFailureCount", totalNoVoiceFailureCount);
                            intent.putExtra("totalWrongAnswerFailureCount", totalWrongAnswerFailureCount);

                            intent.putExtra("defaultVolume", defaultVolume);
                            intent.putExtra("deviceMinVolume", deviceMinVolume);

                            intent.putExtra("mainColor", mainColor);

                            // The link between the launched screen and the listener registered
                            // above.
                            intent.putExtra("callbackId", callbackId);
                            if (requestHeaders != null) {
                                intent.putExtra("requestHeaders", requestHeaders.toString());
                            }
                            mActivity.startActivity(intent);
                        }
                    });
                }

                @Override
                public void onDenied(List<String> permissions) {
                    super.onDenied(permissions);
                    TkCallbackManager.getInstance().unRegister(callbackId);
                }
            });

        }

    }

    /**
     * Opens the TChat recording screen with question JSON, prompt words, preview URL, detection
     * switch, volume levels and failure limits. The result returns through a callbackId listener.
     */
    public static class TchatVideoRecordAutoBuilder {
        private final Activity mActivity;

        private String videoIp;
        private int videoPort;
        private String loginName, loginPwd;
        private String roomId, roomName, roomPwd;
        private String prepareWords, endWords;
        private int videoWidth;
        private int videoHeight;
        private String mainColor;

        private String questionJson;  // 问题字符串
        private String videoPreviewUrl;
        private String url;

        private String faceDetectFuncNo;
        private String faceDetectCompositeFuncNo;
        private int faceDetectInterval;

        private int maxFailureCountPerFaceDetect = 5;
        private int maxFailureCountPerFaceCompare = 3;
        private int totalFaceDetectFailureCount = 3;
        private int totalFaceCompareFailureCount = 3;
        private int totalNoVoiceFailureCount = 3;
        private int totalWrongAnswerFailureCount = 3;

        /**
         * Same defaults as the virtual-human builder: 70 for both volumes and true for useDetect.
         */
        private int defaultVolume = 70;
        private int deviceMinVolume = 70;
        private String uploadTipString;  // 上传视频期间的提示语
        private boolean useDetect = true;

        private JSONObject requestHeaders;

        private IRecordVideoCallback resultCallback;

        public TchatVideoRecordAutoBuilder(Activity activity) {
            mActivity = activity;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder videoIp(String videoIp) {
            this.videoIp = videoIp;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder videoPort(int videoPort) {
            this.videoPort = videoPort;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder loginName(String loginName) {
            this.loginName = loginName;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder loginPwd(String loginPwd) {
            this.loginPwd = loginPwd;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder roomId(String roomId) {
            this.roomId = roomId;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder roomName(String roomName) {
            this.roomName = roomName;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder roomPwd(String roomPwd) {
            this.roomPwd = roomPwd;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder prepareWords(String prepare) {
            this.prepareWords = prepare;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder endWords(String end) {
            this.endWords = end;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder videoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder videoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder mainColor(String mainColor) {
            this.mainColor = mainColor;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder questionJson(String questionJson) {
            this.questionJson = questionJson;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder faceDetectInterval(int faceDetectInterval) {
            this.faceDetectInterval = faceDetectInterval;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder url(String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder videoPreviewUrl(String videoPreviewUrl) {
            this.videoPreviewUrl = videoPreviewUrl;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder faceDetectFuncNo(String faceDetectFuncNo) {
            this.faceDetectFuncNo = faceDetectFuncNo;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder faceDetectCompositeFuncNo(String faceDetectCompositeFuncNo) {
            this.faceDetectCompositeFuncNo = faceDetectCompositeFuncNo;
            return this;
        }

        /**
         * 人脸对比前和视频录制中 是否进行人脸识别
         */
        @NonNull
        public TchatVideoRecordAutoBuilder setUseDetect(boolean useDetect) {
            this.useDetect = useDetect;
            return this;
        }


        @NonNull
        public TchatVideoRecordAutoBuilder uploadTipString(String uploadTipString) {
            this.uploadTipString = uploadTipString;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder maxFailureCountPerFaceDetect(int maxFailureCountPerFaceDetect) {
            this.maxFailureCountPerFaceDetect = maxFailureCountPerFaceDetect;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder maxFailureCountPerFaceCompare(int maxFailureCountPerFaceCompare) {
            this.maxFailureCountPerFaceCompare = maxFailureCountPerFaceCompare;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder totalFaceDetectFailureCount(int totalFaceDetectFailureCount) {
            this.totalFaceDetectFailureCount = totalFaceDetectFailureCount;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder totalFaceCompareFailureCount(int totalFaceCompareFailureCount) {
            this.totalFaceCompareFailureCount = totalFaceCompareFailureCount;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder totalNoVoiceFailureCount(int totalNoVoiceFailureCount) {
            this.totalNoVoiceFailureCount = totalNoVoiceFailureCount;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder totalWrongAnswerFailureCount(int totalWrongAnswerFailureCount) {
            this.totalWrongAnswerFailureCount = totalWrongAnswerFailureCount;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder defaultVolume(int defaultVolume) {
            this.defaultVolume = defaultVolume;
            return this;
        }

        @NonNull
        public TchatVideoRecordAutoBuilder deviceMinVolume(int deviceMinVolume) {
            this.deviceMinVolume = deviceMinVolume;
            return this;
        }


        public TchatVideoRecordAutoBuilder requestHeaders(@NonNull JSONObject requestHeaders) {
            this.requestHeaders = requestHeaders;
            return this;
        }


        /**
         * Same entry rules as the other builders: null throws, the callback is stored, and the
         * launch runs on the UI thread.
         */
        public void start(@NonNull IRecordVideoCallback videoCallback) {
            if (videoCallback == null) {
                throw new IllegalStateException("callback == null");
            }
            this.resultCallback = videoCallback;
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startVideoActivity();
                    }
                });
            } else {
                startVideoActivity();
            }
        }

        /**
         * The last builder follows the common order: register the one-shot listener, prompt for
         * camera and microphone, post the launch after grant, and remove the listener in onDenied.
         */
        private void startVideoActivity() {
            final String callbackId = "" + FlowNoGenerater.getInstance().generaterFlowNo();
            TkCallbackManager.getInstance().register(callbackId, new TkCallbackManager.OnCallbackListener() {
                @Override
                public void onCallback(final Object result, Map extras) {
                    TkCallbackManager.getInstance().unRegister(callbackId);
                    Log.d("onCallback >> " + result);
                    if (result instanceof JSONObject && resultCallback != null) {
                        Gson gson = new Gson();
                        Map<String, String> resultMap = gson.fromJson(result.toString(), new TypeToken<Map<String, String>>() {
                        }.getType());
                        resultCallback.onVideoResult(resultMap);
                    }
                }
            });
            // Denial text key "TK_PERMISSION_DENIED_60057"; only camera and microphone are asked
            // for, with no storage permission.
            PermissionTools.showPermissionDescription(mActivity, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, new AbsPermissionCallback(mActivity, ResourceUtil.getString(mActivity, "TK_PERMISSION_DENIED_60057")) {
                @Override
                public void onGrant() {
                    ThinkiveInitializer.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClassName(mActivity, "com.jalvirex.fxc.tchatrecord.video.witness.TChatVideoRecordActivity");
                            intent.putExtra("url", url);
                            intent.putExtra("videoPreviewUrl", videoPreviewUrl);
                            intent.putExtra("prepareWords", prepareWords);
                            intent.putExtra("questionJson", questionJson);
                            intent.putExtra("endWords", endWords);

                            // Boolean extra that defaults to true; the screen reads it to choose
                            // whether face recognition runs before the face comparison and during
                            // recording.
                            intent.putExtra("useDetect", useDetect);

                            intent.putExtra("faceDetectFuncNo", faceDetectFuncNo);
                            intent.putExtra("faceDetectCompositeFuncNo", faceDetectCompositeFuncNo);
                            intent.putExtra("faceDetectInterval", faceDetectInterval);

                            intent.putExtra("uploadTipString", uploadTipString);

                            intent.putExtra("maxFailureCountPerFaceDetect", maxFailureCountPerFaceDetect);
                            intent.putExtra("maxFailureCountPerFaceCompare", maxFailureCountPerFaceCompare);
                            intent.putExtra("totalFaceDetectFailureCount", totalFaceDetectFailureCount);
                            intent.putExtra("totalFaceCompareFailureCount", totalFaceCompareFailureCount);
                            intent.putExtra("totalNoVoiceFailureCount", totalNoVoiceFailureCount);
                            intent.putExtra("totalWrongAnswerFailureCount", totalWrongAnswerFailureCount);

                            intent.putExtra("defaultVolume", defaultVolume);
                            intent.putExtra("deviceMinVolume", deviceMinVolume);

                            intent.putExtra("mainColor", mainColor);

                            // The id under which the screen must send back its result for
                            // onVideoResult to be called; the listener is removed when that first
                            // result arrives.
                            intent.putExtra("callbackId", callbackId);
                            if (requestHeaders != null) {
                                intent.putExtra("requestHeaders", requestHeaders.toString());
                            }
                            mActivity.startActivity(intent);
                        }
                    });
                }

                @Override
                public void onDenied(List<String> permissions) {
                    super.onDenied(permissions);
                    TkCallbackManager.getInstance().unRegister(callbackId);
                }
            });

        }

    }
}
