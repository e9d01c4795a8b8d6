/*
 * Runs the waiting screen for a video witness session: it polls the server for the user's place in
 * the queue until a staff member is matched, then starts TrtcVideoActivity with the room details.
 * A daemon Timer fires every four seconds and posts MSG_POLLING to QueueHandler, which calls
 * sendQueueRequest on the handler's looper. Each reply goes to refreshQueueView, which updates the
 * hint texts and, once queue_location is 0, parses the room and opens the video screen. Every exit
 * path (hang-up, back key, errors, a match, logout) goes through finishVideo, which sends a
 * cancel-queue request, finishes the activity and records a statistics event; onDestroy then stops
 * the timer.
 */
package com.jalvirex.fxc.trtc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.thinkive.framework.ThinkiveInitializer;
import com.android.thinkive.framework.network.ResponseListener;
import com.android.thinkive.framework.util.Log;
import com.jalvirex.fxc.open.base.OpenAcBaseActivity;
import com.jalvirex.fxc.open.base.common.Common;
import com.jalvirex.fxc.open.base.common.StatisticEvent;
import com.jalvirex.fxc.open.base.common.TKOpenPluginManager;
import com.jalvirex.fxc.open.base.common.TKStatisticEventHelper;
import com.jalvirex.fxc.open.base.tools.MyLogger;
import com.jalvirex.fxc.open.base.tools.StatusBarUtil;
import com.jalvirex.fxc.open.base.widget.CommonAlertDialog;
import com.jalvirex.fxc.trtc.requests.ApplyVideoRequest;
import com.jalvirex.fxc.trtc.requests.CancelQueueRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen wake lock is acquired in onStart and released in onStop, so it is held only while the
 * activity is started.
 */
public class TrtcQueueActivity extends OpenAcBaseActivity {
    private PowerManager.WakeLock wakeLock;

    private TimerTask mPoolingTask;
    private TextView holdDown;
    private View ivBack;
    private TextView queueStateNotice;
    private TextView queueCountNotice;
    //加载文字
    private TextView tvLoadingCount;
    //加载座位图案
    private View loadingSeatsIcon;

    private View titleBar;
    //加载动画
    private ImageView videoLoading;

    /**
     * Fills the %s in the hint templates through formatWithServiceTip. initData replaces it with
     * the transformer's service tip when that value is non-null.
     */
    private String serviceTipName = "坐席";

    /**
     * Set once a valid room is parsed. From then on refreshQueueView ignores any later poll
     * replies, so the video screen is opened only once.
     */
    boolean hasMatch;
    /**
     * Holds the smallest queue position seen so far. Starting at Integer.MAX_VALUE lets the first
     * real position always replace it.
     */
    private int mLastQueueLocation = Integer.MAX_VALUE;

    /**
     * A daemon timer, so its thread does not keep the process alive. stopQueue cancels it in
     * onDestroy.
     */
    private Timer mTimer = new Timer(true);


    /**
     * The handler holds the activity only through a WeakReference, so pending polls do not keep a
     * closed activity in memory. Once the activity has been collected, messages are dropped.
     */
    private static class QueueHandler extends Handler {
        private WeakReference<TrtcQueueActivity> weakReference;

        QueueHandler(WeakReference<TrtcQueueActivity> weakReference) {
            this.weakReference = weakReference;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (weakReference.get() != null) {
                TrtcQueueActivity activity = weakReference.get();
                // MSG_POLLING is the only message handled. It runs the network request from the
                // handler's thread instead of the timer thread.
                if (msg.what == MSG_POLLING) {
                    activity.sendQueueRequest();
                }
            }
        }
    }


    private QueueHandler queueHandler = new QueueHandler(new WeakReference<>(this));

    public static final int MSG_POLLING = 0x33;
    /**
     * The interval between polls, 4000 ms. The first poll starts after 100 ms (see initData).
     */
    public static final long Pooling_Period = 4 * 1000;//轮询时间
    /**
     * Extra request parameters passed in the intent under "intent_all_params". They are added last
     * to both the poll and the cancel request, so they override the defaults with the same keys.
     */
    private HashMap<String, String> queueParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a main color is configured, it tints the title bar and status bar. titleBar must
        // already be assigned by findViews at this point.
        String color = transformer.getMainColor();
        if (!TextUtils.isEmpty(color)) {
            titleBar.setBackgroundColor(Color.parseColor(color));
            StatusBarUtil.setTranslucentStatus(this);
            StatusBarUtil.setRootViewFitsSystemWindows(this, true);
            StatusBarUtil.setStatusBarColor(this, Color.parseColor(color));
        }
        // Records the start of the witness flow. event_err is null here because
        // createEventParams(null) was used.
        TKStatisticEventHelper.getInstance().onEvent(StatisticEvent.VIDEO_WITNESS_START, createEventParams(null));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fxc_kh_trtc_activity_queue;
    }

    @Override
    protected void findViews() {
        titleBar = findViewById(R.id.title);
        holdDown = (TextView) findViewById(R.id.fxc_kh_two_way_hold_down);
        ivBack = findViewById(R.id.iv_back);
        queueStateNotice = (TextView) findViewById(R.id.tv_witnessing_hint);
        queueCountNotice = (TextView) findViewById(R.id.tv_queue_count_hint);
        //加载动画的文字
        tvLoadingCount = (TextView) findViewById(R.id.tv_video_loading_count);
        //加载动画的座位小人
        loadingSeatsIcon = findViewById(R.id.tv_video_loading_seats);
        //加载动画
        videoLoading = (ImageView) findViewById(R.id.iv_video_loading);
    }

    @Override
    protected void setListeners() {
        // The hang-up button and the back arrow both leave the queue the same way as the hardware
        // back key: cancel request, finish, hold-down event.
        holdDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishVideo(false, null);
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishVideo(false, null);
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();

        if (transformer.getServiceTipString() != null) {
            serviceTipName = transformer.getServiceTipString();
        }
        // 取得锁，保持运行状态
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // ON_AFTER_RELEASE keeps the screen on a little longer after release. The lock is only
            // created here; onStart and onStop acquire and release it.
            wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "trtc:TrtcQueueActivity");
        }

        queueParams = (HashMap<String, String>) getIntent().getSerializableExtra("intent_all_params");
        // The timer task only posts a message; all queue logic runs in the handler.
        mPoolingTask = new TimerTask() {
            @Override
            public void run() {
                MyLogger.d("申请见证501531");
                queueHandler.sendEmptyMessage(MSG_POLLING);
            }
        };
        // Polls after 100 ms and then every Pooling_Period. A poll repeats until stopQueue cancels
        // the task, even while earlier requests are still pending.
        mTimer.schedule(mPoolingTask, 100, Pooling_Period);
    }

    @Override
    protected void initViews() {
        // Shows the "connecting" state with the seat icon until the first reply arrives. The count
        // views stay hidden until a positive queue position comes back.
        queueStateNotice.setText(formatWithServiceTip("正在为您连接%s,请耐心等候..."));
        queueCountNotice.setVisibility(View.GONE);
        tvLoadingCount.setVisibility(View.GONE);
        loadingSeatsIcon.setVisibility(View.VISIBLE);

        RotateAnimation animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        //设置动画时间(ms)
        animation.setDuration(2000);
        //设置重复次数(-1表示永远)
        animation.setRepeatCount(RotateAnimation.INFINITE);
        //设置旋转后停留在结束位置
        animation.setFillAfter(true);
        //设置开始时间
        animation.setStartOffset(10);

        videoLoading.setAnimation(animation);
    }

    private String formatWithServiceTip(String msg) {
        return String.format(msg, serviceTipName);
    }

    private void sendQueueRequest() {
        MyLogger.e("asos", "发送见证请求");
        // Builds the poll parameters. user_id, user_name and branch_id are added only when
        // non-empty. biz_type falls back to "1", and level and origin are fixed at "0" and "1".
        HashMap<String, String> queryParams = transformer.createParameterMap();
        if (!TextUtils.isEmpty(transformer.getUserId())) {
            queryParams.put("user_id", transformer.getUserId());
        }
        if (!TextUtils.isEmpty(transformer.getUserName())) {
            queryParams.put("user_name", transformer.getUserName());
        }
        if (!TextUtils.isEmpty(transformer.getOrgId())) {
            queryParams.put("branch_id", transformer.getOrgId());
        }
        if (!TextUtils.isEmpty(transformer.getBizType())) {
            queryParams.put("biz_type", transformer.getBizType());
        } else {
            queryParams.put("biz_type", "1");
        }
        queryParams.put("level", "0");
        queryParams.put("origin", "1");
        if (queueParams != null) {
            queryParams.putAll(queueParams);
        }
        ApplyVideoRequest request = new ApplyVideoRequest(queryParams, new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jObj) {
                // error_no defaults to -1 when absent, so a reply without it counts as a failure.
                // 0 goes on to refreshQueueView, -999 is treated as a lost login, and any other
                // value shows errorInfo and closes the queue.
                int errorNo = jObj.optInt("error_no", -1);
                String errorInfo = jObj.optString("error_info", "funcNo_501301:服务器异常了，请稍后重试！");
                if (errorNo == 0) {
                    refreshQueueView(jObj);
                } else if (errorNo == -999) {
                    showLogoutDialog();
                } else {
                    toastErrorMsg(errorInfo, true);
                }
            }

            @Override
            public void onErrorResponse(Exception error) {
                Log.e("排队异常", error);
                // A network failure on any poll ends the whole queue rather than waiting for the
                // next tick.
                toastErrorMsg("网络异常了，请检查网络后重试！", true);
            }
        });
        ThinkiveInitializer.getInstance().getScheduler().start(request);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 应用运行时，保持屏幕常亮，不锁屏
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 释放屏幕常亮锁
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    protected void onPause() {
        MyLogger.e("camera activity onPause");
        // Closes any CommonAlertDialog, such as the logout notice, when the activity pauses.
        CommonAlertDialog.dismissDialog();
        super.onPause();
    }

    @Override
    protected void onResume() {
        MyLogger.e("camera activity onResume");
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so leaving always sends the cancel request first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishVideo(false, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishVideo(boolean isError, String error_info) {
        // Sends the cancel request before the activity finishes. It reads transformer and
        // queueParams, which are still available here.
        cancelRequest();
        finish();
        // A normal exit records VIDEO_WITNESS_QUEUE_HOLD_DOWN with a null event_err. An error exit
        // records VIDEO_WITNESS_QUEUE_ERROR carrying error_info.
        if (!isError) {
            TKStatisticEventHelper.getInstance().onEvent(StatisticEvent.VIDEO_WITNESS_QUEUE_HOLD_DOWN, createEventParams(null));
        } else {
            TKStatisticEventHelper.getInstance().onEvent(StatisticEvent.VIDEO_WITNESS_QUEUE_ERROR, createEventParams(error_info));
        }
    }

    public void cancelRequest() {
        MyLogger.e("取消排队");
        HashMap<String, String> queryParams = transformer.createParameterMap();
        // Unlike the poll, user_id and branch_id are put in even when empty or null. biz_type uses
        // the same default "1".
        queryParams.put("user_id", transformer.getUserId());
        queryParams.put("branch_id", transformer.getOrgId());
        if (!TextUtils.isEmpty(transformer.getBizType())) {
            queryParams.put("biz_type", transformer.getBizType());
        } else {
            queryParams.put("biz_type", "1");
        }
        if (queueParams != null) {
            queryParams.putAll(queueParams);
        }
        CancelQueueRequest request = new CancelQueueRequest(queryParams, new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jObj) {
                int errorNo = jObj.optInt("error_no", -1);
                String errorInfo = jObj.optString("error_info", "funcNo_501302:服务器异常了！");

                // The reply is only logged. A failed cancel does not stop the activity from
                // closing.
                if (errorNo != 0) {
                    MyLogger.e(errorInfo);
                }
            }

            @Override
            public void onErrorResponse(Exception error) {
                error.printStackTrace();
            }
        });
        ThinkiveInitializer.getInstance().getScheduler().start(request);
    }

    private Map<String, String> createEventParams(String error_info) {
        // Copies the transformer's extra params so event_err is added to a new map, not to the
        // shared one.
        Map<String, String> map = transformer.getExtParams() != null ? new HashMap<>(transformer.getExtParams()) : new HashMap<String, String>();
        map.put("event_err", error_info);
        return map;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopQueue();
    }

    public void stopQueue() {
        if (mTimer != null) {
            try {
                // Cancelling both the task and the timer stops further MSG_POLLING posts. Messages
                // already queued may still reach the handler.
                mPoolingTask.cancel();
                mTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized together with the hasMatch check, so once a match is handled, later replies
     * return at once.
     */
    public synchronized void refreshQueueView(JSONObject dataObject) {
        MyLogger.e(dataObject.toString());
        if (hasMatch) {
            return;
        }
        try {
            JSONArray data = dataObject.getJSONArray("results");
            // Only the first element of "results" is read. A missing key or an empty array throws
            // JSONException, which is caught below, and the screen is left unchanged.
            JSONObject info = data.getJSONObject(0);
            String staffExist = info.optString("staff_exist", "false");
            // staff_exist defaults to "false", so a missing flag shows the busy hint.
            if (staffExist.equals("true")) {
                String opPrecede = info.optString("queue_location");//排队位置
                MyLogger.e("asos", opPrecede);

                //排队位置 == -999时,坐席忙碌
                int operatorIndex = -999;
                // An empty queue_location keeps the -999 default and so counts as the busy state.
                // For example, "" gives -999 and shows the busy hint, while "-1" shows the
                // wait-for-confirmation hint.
                if (!TextUtils.isEmpty(opPrecede)) {
                    operatorIndex = Integer.parseInt(opPrecede);
                }
                if (operatorIndex == -1) {
                    queueStateNotice.setText(formatWithServiceTip("正在等待%s确认,请稍候..."));
                    queueCountNotice.setVisibility(View.GONE);
                    tvLoadingCount.setVisibility(View.GONE);
                    loadingSeatsIcon.setVisibility(View.VISIBLE);
                    return;
                } else if (operatorIndex == -999) {
                    queueStateNotice.setText(formatWithServiceTip("%s忙碌中，请稍候..."));
                    queueCountNotice.setVisibility(View.GONE);
                    tvLoadingCount.setVisibility(View.GONE);
                    loadingSeatsIcon.setVisibility(View.VISIBLE);
                    return;
                }

                // Position 0 means a staff member is ready. server_roomNo defaults to "0", which
                // splits into one part and fails the three-part check below.
                if (operatorIndex == 0) {
                    String server_roomNo = info.optString("server_roomNo", "0");
                    String staffTips = info.optString("staff_tips");//特殊業務提示话术
                    String userId = null;
                    // The staff name from the ext_staff JSON becomes userSign. If ext_staff is
                    // empty, userId stays null and gotoVideoWitness ends the queue.
                    if (!TextUtils.isEmpty((info.optString("ext_staff")))) {
                        JSONObject jsonObject = new JSONObject(info.optString("ext_staff"));
                        userId = jsonObject.optString("name");
                    }

                    String[] roomParts = server_roomNo.split(":");
                    if (roomParts.length < 3) {
                        toastErrorMsg("获取房间号异常,请重试!", true);
                        return;
                    }
                    // hasMatch is set before any parsing, so a parse failure below still blocks
                    // later polls while finishVideo closes the screen.
                    hasMatch = true;
                    queueStateNotice.setText("正在进入视频房间，请稍候...");
                    queueCountNotice.setVisibility(View.GONE);
                    tvLoadingCount.setVisibility(View.GONE);
                    loadingSeatsIcon.setVisibility(View.VISIBLE);
                    try {
                        // Configured server IP and port take priority over the values in
                        // server_roomNo. Both are only logged here. Only roomId, stored on
                        // transformer, is passed on.
                        String ip = transformer.getVideoServerIP() != null ? transformer.getVideoServerIP() : roomParts[0];
                        int port = Integer.valueOf(transformer.getVideoServerPort() != null ? transformer.getVideoServerPort() : roomParts[1]);
                        int roomId = Integer.valueOf(roomParts[2]);
                        transformer.setmRoomId(roomId);
                        MyLogger.e("ip : " + ip + "port : " + port + "roomName : " + roomId);
                        gotoVideoWitness(transformer.getUrl(), transformer.getUserId(), roomId, userId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(this, "房间号和端口转换异常", Toast.LENGTH_LONG).show();
                        finishVideo(true, "房间号和端口转换异常");
                    }
                } else {
                    // The displayed position never increases. For example, replies of 5, then 7,
                    // then 3 display 5, 5, 3.
                    if (mLastQueueLocation > operatorIndex) {
                        mLastQueueLocation = operatorIndex;
                    }
                    queueStateNotice.setText("正在排队中...");
                    queueCountNotice.setVisibility(View.VISIBLE);
                    tvLoadingCount.setVisibility(View.VISIBLE);
                    loadingSeatsIcon.setVisibility(View.GONE);
                    queueCountNotice.setText(String.format("您当前排在第%s位", String.valueOf(mLastQueueLocation)));
                    tvLoadingCount.setText(mLastQueueLocation + "");
                }
            } else {
                // A reply without a staff member keeps polling; only the hint changes.
                queueStateNotice.setText(formatWithServiceTip("%s忙碌中，请稍等…"));
                queueCountNotice.setVisibility(View.GONE);
                tvLoadingCount.setVisibility(View.GONE);
                loadingSeatsIcon.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When userSign is null, which happens when ext_staff was empty, the video screen is not
     * opened: the error is shown and the queue closes.
     */
    public void gotoVideoWitness(String url, String loginName, int roomId, String userSign) {
        if (userSign == null) {
            toastErrorMsg("获取坐席信息异常,请重试!", true);
            return;
        }
        // The video screen gets the service URL, the user id as loginName, the room number and the
        // staff name as userSign.
        Intent intent = new Intent(this, TrtcVideoActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("loginName", loginName);
        intent.putExtra("roomId", roomId);
        intent.putExtra("userSign", userSign);
        startActivity(intent);
        // Called after startActivity. The non-error finish sends the cancel-queue request and
        // records the hold-down event, just as a hang-up does.
        finishVideo(false, null);
    }

    public void showLogoutDialog() {
        // If the plugin manager handles the login timeout (returns true), the result goes straight
        // to the H5 side and the queue closes. Otherwise the user must confirm a dialog first.
        if (!TKOpenPluginManager._notifyLoginTimeout(this, transformer.getUrl())) {
            showLogoutNoticeDialog(-999, "你还未登录！");
        } else {
            postResultToH5(-999, "你还未登录！");
            finishVideo(true, "因为客户端长时间没有操作，您需要重新登陆!");
        }
    }

    @Override
    public void showLogoutNoticeDialog(final int errorNo, final String msg) {
        // The listener is set on CommonAlertDialog before showDialog, so the dialog shown next
        // uses it.
        CommonAlertDialog.setOnClickListener(new CommonAlertDialog.OnUserClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Only the confirm button posts the result and closes the screen. Every click
                    // returns true.
                    case CommonAlertDialog.CLICK_CONFIRM:
                        postResultToH5(errorNo, msg);
                        finishVideo(true, "因为客户端长时间没有操作，您需要重新登陆!");
                        break;
                }
                return true;
            }
        });

        // Only a confirm button label is given, with null for the second one.
        CommonAlertDialog.showDialog(this, "因为客户端长时间没有操作，您需要重新登陆!", "确定", null);
    }

    public void toastErrorMsg(String msg, boolean needFinish) {
        // The tip is shown before finishing, so the message is still displayed when the activity
        // closes. All server and network errors in this class pass needFinish as true.
        Common.tips(this, msg);
        if (needFinish) {
            finishVideo(true, msg);
        }
    }

}
