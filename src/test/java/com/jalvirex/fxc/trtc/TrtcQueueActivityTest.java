/*
 * Runs TrtcQueueActivity against a local TrtcServer. open uses the server's URL as both the
 * request URL and the event URL, so every form POST the activity makes is recorded: the apply
 * 501301, the cancel 501302, and events by eventNo. Results sent to callback id "cb" are collected
 * in mResults. The tests cover polling until a staff member matches and TrtcVideoActivity opens,
 * the text for each queue state, bad room numbers, the login timeout with and without a plugin
 * listener, server and network errors, the three cancel paths, and a result query. tearDown
 * destroys every opened activity and stops the server.
 */
package com.jalvirex.fxc.trtc;

import static com.jalvirex.fxc.trtc.TrtcServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.thinkive.framework.ThinkiveInitializer;
import com.android.thinkive.framework.config.ConfigManager;
import com.android.thinkive.framework.message.MessageManager;
import com.android.thinkive.framework.message.TkCallbackManager;
import com.google.gson.Gson;
import com.jalvirex.fxc.open.base.IntentTransformer;
import com.jalvirex.fxc.open.base.common.BaseConstant;
import com.jalvirex.fxc.open.base.common.TKOpenPluginManager;
import com.jalvirex.fxc.trtc.requests.VideoResultQueryRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrtcQueueActivityTest {
    private TrtcServer mServer;
    /**
     * Every opened controller is kept so tearDown can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<TrtcQueueActivity>> mOpened = new ArrayList<>();
    private final List<String> mResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = new TrtcServer();
        // Clears a plugin listener set by an earlier test, which would otherwise take over the
        // timeout handling.
        ReflectionHelpers.setStaticField(TKOpenPluginManager.class, "sListener", null);
        TkCallbackManager.getInstance().register("cb", (p, e) -> mResults.add(p.toString()));
    }

    @After
    public void tearDown() {
        for (ActivityController<TrtcQueueActivity> c : mOpened) {
            c.pause().stop().destroy();
        }
        mServer.stop();
    }

    private TrtcQueueActivity open(boolean withCallback) {
        // Gson reads this JSON leniently, so keys without quotes and single-quoted values parse.
        // extParams.eventUrl sends event posts to the same server.
        IntentTransformer t = new Gson().fromJson("{url:'" + mServer.url() + "',userId:u1,userName:'张三',orgId:'8',"
                + "mainColor:'#336699',serviceTipString:'见证人',extParams:{eventUrl:'" + mServer.url() + "'}}", IntentTransformer.class);
        // Passed as intent_all_params; this level of "2" is the level field in the apply and
        // cancel posts.
        HashMap<String, String> all = new HashMap<>();
        all.put("level", "2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrtcQueueActivity.class)
                .putExtra(BaseConstant.INTENT_TRANS_PARAMS, t).putExtra("intent_all_params", all);
        // Without a callback id, the result goes to the page set on MessageManager instead, as the
        // timeout test shows.
        if (withCallback) {
            intent.putExtra("callbackId", "cb");
        }
        ActivityController<TrtcQueueActivity> c = Robolectric.buildActivity(TrtcQueueActivity.class, intent).setup();
        mOpened.add(c);
        return c.get();
    }

    private static String text(TrtcQueueActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(TrtcQueueActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Wraps one object in a results array, in the server's reply shape, so refreshQueueView can be
     * fed directly without a server round trip.
     */
    private static JSONObject info(String json) throws Exception {
        return new JSONObject("{results:[" + json + "]}");
    }

    @Test
    public void pollsUntilMatchedThenOpensVideoAndLeavesQueue() throws Exception {
        mServer.reply = "{\"error_no\":0,\"results\":[{\"staff_exist\":\"true\",\"queue_location\":\"0\","
                + "\"server_roomNo\":\"10.0.0.1:8080:1234\",\"ext_staff\":\"{\\\"name\\\":\\\"sig1\\\"}\"}]}";
        // hold blocks the server thread that handles 501301, so the waiting hint is checked before
        // any reply arrives.
        mServer.hold = new CountDownLatch(1);   // the first poll is answered after the hint is read
        TrtcQueueActivity a = open(true);
        // mainColor '#336699' with full alpha added.
        assertEquals(0xFF336699, ((ColorDrawable) a.findViewById(R.id.title).getBackground()).getColor());
        assertEquals("正在为您连接见证人,请耐心等候...", text(a, R.id.tv_witnessing_hint));
        mServer.hold.countDown();
        await(a::isFinishing);
        Map<String, String> apply = mServer.with("funcNo", "501301").get(0);
        // biz_type and origin are expected as 1, level comes from intent_all_params, and branch_id
        // comes from orgId.
        assertEquals("u1/张三/8/1/2/1", apply.get("user_id") + "/" + apply.get("user_name") + "/" + apply.get("branch_id")
                + "/" + apply.get("biz_type") + "/" + apply.get("level") + "/" + apply.get("origin"));
        assertFalse(apply.containsKey("url"));
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(TrtcVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(1234, video.getIntExtra("roomId", 0));
        // loginName is the userId and url is the server URL that was passed in.
        assertEquals("sig1/u1/" + mServer.url(), video.getStringExtra("userSign") + "/"
                + video.getStringExtra("loginName") + "/" + video.getStringExtra("url"));
        // Leaving the queue sends one cancel and one 01002 event, both without blocking, so the
        // test waits for both.
        await(() -> mServer.with("funcNo", "501302").size() == 1 && mServer.with("eventNo", "01002").size() == 1);
        assertEquals("u1", mServer.with("funcNo", "501302").get(0).get("user_id"));
    }

    @Test
    public void showsEachQueueState() throws Exception {
        TrtcQueueActivity a = open(true);
        // staff_exist false gives the busy text. A queue_location of -1 means waiting for
        // confirmation, and -999 gives a different busy text that shows the seats view and hides
        // the count hint.
        a.refreshQueueView(info("{staff_exist:false}"));
        assertEquals("见证人忙碌中，请稍等…", text(a, R.id.tv_witnessing_hint));
        a.refreshQueueView(info("{staff_exist:'true',queue_location:'-1'}"));
        assertEquals("正在等待见证人确认,请稍候...", text(a, R.id.tv_witnessing_hint));
        a.refreshQueueView(info("{staff_exist:'true',queue_location:'-999'}"));
        assertEquals("见证人忙碌中，请稍候...", text(a, R.id.tv_witnessing_hint));
        assertTrue(shown(a, R.id.tv_video_loading_seats) && !shown(a, R.id.tv_queue_count_hint));
        a.refreshQueueView(info("{staff_exist:'true',queue_location:'5'}"));
        // A later, larger position of 7 does not replace 5 in any of the three views.
        a.refreshQueueView(info("{staff_exist:'true',queue_location:'7'}"));
        assertEquals("正在排队中...|您当前排在第5位|5", text(a, R.id.tv_witnessing_hint) + "|"
                + text(a, R.id.tv_queue_count_hint) + "|" + text(a, R.id.tv_video_loading_count));
        assertTrue(shown(a, R.id.tv_video_loading_count) && !shown(a, R.id.tv_video_loading_seats));
        // 没有 ext_staff：不打开视频页，提示并关闭
        a.refreshQueueView(info("{staff_exist:'true',queue_location:'0',server_roomNo:'h:1:2'}"));
        assertEquals("获取坐席信息异常,请重试!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void malformedRoomNumberTipsAndCloses() throws Exception {
        TrtcQueueActivity a = open(true);
        // ext_staff without a server_roomNo gives the room-number tip and closes the activity.
        a.refreshQueueView(info("{staff_exist:'true',queue_location:'0',ext_staff:'{name:s}'}"));
        assertEquals("获取房间号异常,请重试!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // "h:port:1" has a non-numeric middle part, so the conversion tip appears and no video
        // screen starts.
        a.refreshQueueView(info("{staff_exist:'true',queue_location:'0',server_roomNo:'h:port:1',ext_staff:'{name:s}'}"));
        assertEquals("房间号和端口转换异常", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Each of the two failures above posts one 01004 event.
        await(() -> mServer.with("eventNo", "01004").size() == 2);
    }

    @Test
    public void loginTimeoutShowsDialogOrPostsAtOnce() throws Exception {
        // error_no -999 is handled as a login timeout.
        mServer.reply = "{\"error_no\":-999}";
        TrtcQueueActivity a = open(true);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        // The dialog's right button sends the -999 result with its error text to callback "cb",
        // then finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(com.jalvirex.fxc.open.base.R.id.btn_right).performClick();
        assertEquals("[{\"error_no\":-999,\"error_info\":\"你还未登录！\"}]", mResults.toString());
        assertTrue(a.isFinishing());

        // 插件管理器接手超时：不弹框，直接回结果（无 callbackId 时发给页面）并关闭
        WebView page = new WebView(RuntimeEnvironment.getApplication());
        // A result with no callback id reaches this page through loadUrl, so its last loaded URL
        // carries the result.
        MessageManager.getInstance().setPage(page);
        // A listener that returns true takes over the timeout, so no dialog is shown.
        ReflectionHelpers.setStaticField(TKOpenPluginManager.class, "sListener",
                (TKOpenPluginManager.OnPluginListener) (c, u) -> true);
        // Cleared so the assertNull below only sees dialogs opened for b.
        ShadowDialog.reset();
        TrtcQueueActivity b = open(false);
        await(b::isFinishing);
        await(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("-999"));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("60051"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void errorReplyAndNetworkErrorTipAndClose() throws Exception {
        // A non-zero error_no shows error_info as a toast and posts an event whose eventMsg holds
        // that same text.
        mServer.reply = "{\"error_no\":-3,\"error_info\":\"no staff\"}";
        TrtcQueueActivity a = open(true);
        await(a::isFinishing);
        assertEquals("no staff", ShadowToast.getTextOfLatestToast());
        await(() -> mServer.with("eventMsg", "no staff").size() == 1);
        // status is volatile and applies to every response after this point; a 500 gives the
        // network error toast.
        mServer.status = 500;
        TrtcQueueActivity b = open(true);
        await(b::isFinishing);
        assertEquals("网络异常了，请检查网络后重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hangUpBackViewAndBackKeySendCancel() throws Exception {
        // Three activities, one for each cancel path: the hang-up button, the back view and the
        // back key. Each must finish and post its own 501302.
        open(true).findViewById(R.id.fxc_kh_two_way_hold_down).performClick();
        open(true).findViewById(R.id.iv_back).performClick();
        TrtcQueueActivity c = open(true);
        // onKeyDown returns true, so the back key is consumed and does not fall through to the
        // default handling.
        assertTrue(c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        for (ActivityController<TrtcQueueActivity> o : mOpened) {
            assertTrue(o.get().isFinishing());
        }
        await(() -> mServer.with("funcNo", "501302").size() == 3);
        Map<String, String> cancel = mServer.with("funcNo", "501302").get(0);
        assertEquals("u1/8/1/2", cancel.get("user_id") + "/" + cancel.get("branch_id") + "/"
                + cancel.get("biz_type") + "/" + cancel.get("level"));
    }

    @Test
    public void videoResultQueryPostsToServerSetting() throws Exception {
        // Sets FXC_SERVER_URL in ConfigManager's item properties through reflection;
        // VideoResultQueryRequest posts 501546 to that URL.
        Properties item = ReflectionHelpers.getField(ConfigManager.getInstance(), "mItem");
        item.setProperty("FXC_SERVER_URL", mServer.url());
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", "u1");
        List<JSONObject> replies = new ArrayList<>();
        // Runs on the framework's scheduler, so the reply arrives later and await polls for it.
        ThinkiveInitializer.getInstance().getScheduler().start(new VideoResultQueryRequest(params,
                new com.android.thinkive.framework.network.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject r) {
                        replies.add(r);
                    }

                    @Override
                    public void onErrorResponse(Exception e) {
                    }
                }));
        await(() -> !replies.isEmpty());
        assertEquals("u1", mServer.with("funcNo", "501546").get(0).get("user_id"));
        // For any funcNo other than 501301 the server echoes the funcNo under "f", which shows
        // this reply came from the 501301-free path for 501546.
        assertEquals("501546", replies.get(0).getJSONArray("results").getJSONObject(0).getString("f"));
    }
}
