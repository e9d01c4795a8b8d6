/*
 * Drives each TKPluginHelper flow builder from a Robolectric FragmentActivity and catches the
 * Intent it starts. The test then plays the other module: it answers either through
 * TkCallbackManager under the intent's "callbackId" or through receiveResult, and it records every
 * map that reaches the IRecordVideoCallback. setUp clears static fields in TKPermission and
 * ActivityHelper so that permission tips and the repeat-start guard do not carry over between
 * tests. A flow starts its screen directly only when its permissions are granted, and work posted
 * to the main looper must run before the started intent is read.
 */
package com.jalvirex.fxc.open.base.common;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;

import com.android.thinkive.framework.message.TkCallbackManager;
import com.android.thinkive.framework.util.FlowNoGenerater;
import com.jalvirex.framework.support.grand.TKPermission;
import com.jalvirex.fxc.open.base.IntentTransformer;
import com.jalvirex.fxc.open.base.common.TKPluginHelper.VHVideoRecordAutoBuilder.Question;
import com.jalvirex.fxc.open.base.tools.ActivityHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TKPluginHelperTest {

    /**
     * Holds every map handed to mCb, in arrival order, so tests check results by index.
     */
    private final List<Map<String, String>> mResults = new ArrayList<>();
    private final TKPluginHelper.IRecordVideoCallback mCb = new TKPluginHelper.IRecordVideoCallback() {
        @Override
        public void onVideoResult(Map<String, String> resultMap) {
            mResults.add(resultMap);
        }
    };
    private FragmentActivity mHost;

    @Before
    public void setUp() {
        // static state of the permission tips and the double-click guard
        ReflectionHelpers.setStaticField(TKPermission.class, "mPermissonTips", null);
        ReflectionHelpers.setStaticField(TKPermission.class, "mUserDefineDialog", null);
        ReflectionHelpers.setStaticField(TKPermission.class, "mTagName", "");
        // Clears the last-start record so that a start from an earlier test is not dropped as a
        // repeat.
        ReflectionHelpers.setStaticField(ActivityHelper.class, "mActivityJumpTag", null);
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private void grantAll() {
        // Once all three permissions are granted, a flow skips the permission request and its next
        // started intent is the target screen.
        shadowOf(mHost.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
    }

    private Intent started() {
        // Runs posted work first; getNextStartedActivity then removes the intent from the shadow's
        // queue, or returns null if nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mHost).getNextStartedActivity();
    }

    /** The screen of another module reports under the intent's callbackId. */
    private void report(Intent screen, Object result) {
        // Sends no extras; the listener gets only the result object.
        TkCallbackManager.getInstance().sendCallback(screen.getStringExtra("callbackId"), result, null);
    }

    private Intent witness(String json) throws Exception {
        TKPluginHelper.twoWayVideoWitness(mHost).videoParams(new JSONObject(json)).start(mCb);
        return started();
    }

    @Test
    public void witnessStartsItsQueueAndHandsBackTheResult() throws Exception {
        grantAll();
        // videoType "3" routes to the TRTC queue screen.
        Intent screen = witness("{\"videoType\":\"3\",\"url\":\"http://127.0.0.1:1/v\",\"userId\":\"u1\","
                + "\"orgId\":\"\",\"extParams\":{\"k\":\"v\"}}");
        assertEquals("com.jalvirex.fxc.trtc.TrtcQueueActivity", screen.getComponent().getClassName());
        HashMap<?, ?> all = (HashMap<?, ?>) screen.getSerializableExtra("intent_all_params");
        assertEquals("u1", all.get("userId"));
        // The empty orgId is left out of intent_all_params, while a non-empty userId is kept.
        assertFalse(all.containsKey("orgId"));
        IntentTransformer t = (IntentTransformer) screen.getSerializableExtra(BaseConstant.INTENT_TRANS_PARAMS);
        // The same params also travel as an IntentTransformer, with url in its parameter map and
        // extParams kept as a separate map.
        assertEquals("http://127.0.0.1:1/v", t.createParameterMap().get("url"));
        assertEquals("v", t.getExtParams().get("k"));
        report(screen, new JSONObject("{\"a\":\"b\"}"));
        // A JSON result without error_no is copied and gets error_no "0" plus a closing
        // error_info.
        assertEquals("b", mResults.get(0).get("a"));
        assertEquals("0", mResults.get(0).get("error_no"));
        assertEquals("见证结束", mResults.get(0).get("error_info"));

        // a result with its own error_no passes unchanged, a non-JSON one is dropped
        report(witness("{\"videoType\":\"3\"}"), new JSONObject("{\"error_no\":\"-9\"}"));
        report(witness("{\"videoType\":\"3\"}"), "done");
        assertEquals(2, mResults.size());
        assertEquals("{error_no=-9}", mResults.get(1).toString());
    }

    @Test
    public void witnessRoutesAndRejectsMissingParams() throws Exception {
        TKPluginHelper.twoWayVideoWitness(mHost).start(mCb);
        // With no videoParams set, start reports -60005 straight away and opens no screen.
        assertEquals("-60005", mResults.get(0).get("error_no"));
        assertNull(started());

        grantAll();
        String q = "com.jalvirex.fxc.tchat.video.queue.TChatQueueWitnessActivity";
        String any = "com.jalvirex.fxc.anychat.activities.AnyChatApplyWitnessActivity";
        // Each row holds the raw JSON for videoType, isNewView and the expected screen. For
        // example, "TChat" with "1" opens the plain TChat queue, and a null videoType with an
        // empty isNewView opens the plain AnyChat screen.
        String[][] routes = {{"\"0\"", "0", q + "New"}, {"\"TChat\"", "1", q},
                {"\"2\"", "0", "com.jalvirex.fxc.cloudroomvideo.video.queue.TChatQueueWitnessActivity"},
                {"\"9\"", "0", any + "New"}, {"null", "", any}};
        for (String[] r : routes) {
            Intent screen = witness("{\"videoType\":" + r[0] + ",\"isNewView\":\"" + r[1] + "\"}");
            assertEquals(r[2], screen.getComponent().getClassName());
        }
    }

    private String file(String name, String content) throws Exception {
        // Writes UTF-8 content into the cache directory and returns the path that the liveness
        // result extras point to.
        File f = new File(mHost.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        }
        return f.getPath();
    }

    /** Starts the liveness screen and answers it with resultCode and data. */
    private Map<String, String> liveness(int resultCode, Intent data) {
        // Liveness is started several times in one test with the same target, so the guard is
        // cleared before each start to stop a repeat from being dropped.
        ReflectionHelpers.setStaticField(ActivityHelper.class, "mActivityJumpTag", null);
        TKPluginHelper.faceLiveness(mHost).setActionGroup("2").start(mCb);
        Intent screen = started();
        assertEquals("com.jalvirex.faceliveness.FaceLivenessActivity", screen.getComponent().getClassName());
        assertEquals("2", screen.getStringExtra("actionGroup"));
        // The builder sends 640 as videoHeight even though the test never sets it.
        assertEquals(640, screen.getIntExtra("videoHeight", 0));
        // Delivers the result as onActivityResult would, then runs the looper so the callback
        // fires before the last map is returned.
        shadowOf(mHost).receiveResult(screen, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return mResults.get(mResults.size() - 1);
    }

    @Test
    public void livenessEncodesTheReturnedFiles() throws Exception {
        grantAll();
        // The expected start_time is formatted with the default time zone, so the check holds in
        // any zone.
        long startTime = 946782245000L;
        Map<String, String> m = liveness(Activity.RESULT_OK, new Intent()
                .putExtra("faceImage", file("f.jpg", "face"))
                .putExtra("videoPath", file("v.mp4", "mp4"))
                .putExtra("startTime", startTime).putExtra("videoLength", 12999L)
                .putStringArrayListExtra("actionImage", new ArrayList<>(Arrays.asList(file("a", "a1"), file("b", "a2"))))
                .putStringArrayListExtra("faceImageSign", new ArrayList<>(Arrays.asList("s0", "s1", "s2"))));
        assertEquals("0", m.get("error_no"));
        // The file text "face" becomes "ZmFjZQ==" and gets a data-URI prefix; the video gets the
        // same treatment with a video/mp4 prefix.
        assertEquals("data:image/jpg;base64,ZmFjZQ==", m.get("base64"));
        assertEquals("data:video/mp4;base64,bXA0", m.get("videoBase64"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(startTime)), m.get("start_time"));
        // 12999 ms gives "12", because the length is cut to whole seconds and not rounded.
        assertEquals("12", m.get("video_length"));
        // Action images are Base64 without a prefix and joined by "|": "a1" and "a2" give
        // "YTE=|YTI=".
        assertEquals("YTE=|YTI=", m.get("actionBase64"));
        assertEquals("s0", m.get("base64Sign"));
        // The first signature goes to base64Sign, and the rest form a JSON array.
        assertEquals("[\"s1\",\"s2\"]", m.get("actionBase64Signs"));

        // only the face came back: no video, action or signature keys
        m = liveness(Activity.RESULT_OK, new Intent().putExtra("faceImage", file("f.jpg", "face")));
        assertEquals("[base64, error_no]", new java.util.TreeSet<>(m.keySet()).toString());
        // no face image came back: a failure, not success
        assertEquals("-1", liveness(Activity.RESULT_OK, new Intent()).get("error_no"));
    }

    @Test
    public void livenessCancelWithAndWithoutData() {
        grantAll();
        Map<String, String> m = liveness(Activity.RESULT_CANCELED,
                new Intent().putExtra("error_no", "-7").putExtra("error_info", "超时"));
        // A cancel that carries error_no and error_info passes both through unchanged.
        assertEquals("-7", m.get("error_no"));
        assertEquals("超时", m.get("error_info"));
        // A cancel with no data falls back to -1 and a default message.
        m = liveness(Activity.RESULT_CANCELED, null);
        assertEquals("-1", m.get("error_no"));
        assertEquals("人脸识别失败", m.get("error_info"));
    }

    @Test
    public void callbackFlowsHandTheFirstJsonResultUnderTheirOwnId() throws Exception {
        grantAll();
        // An empty question list is enough for the vh flow to start here.
        ArrayList<Question> questions = new ArrayList<>();
        // Each row holds the expected screen class, the extra that must carry "x", and the call
        // that starts the flow.
        Object[][] flows = {
                {"com.jalvirex.fxc.tchatliveness.activity.TChatFaceLivenessActivity", "url",
                        (Runnable) () -> TKPluginHelper.tchatFaceLiveness(mHost).url("x").start(mCb)},
                {"com.jalvirex.onewayvideo.SmartVideoActivity", "questionJson",
                        (Runnable) () -> TKPluginHelper.videoRecordAuto(mHost).questionJson("x").start(mCb)},
                {"com.jalvirex.account.v4.mobile.account.activitys.RecordVideoActivity", "readString",
                        (Runnable) () -> TKPluginHelper.videoRecordSelf(mHost).readString("x").start(mCb)},
                {"com.jalvirex.onewayvideo.SmartVideoActivity", "url",
                        (Runnable) () -> TKPluginHelper.vhVideoRecordAuto(mHost).questions(questions).url("x").start(mCb)},
                {"com.jalvirex.fxc.tchatvh.video.witness.TChatVideoRecordActivity", "questionArray",
                        (Runnable) () -> TKPluginHelper.tchatVhVideoRecordAuto(mHost).questionArray("x").start(mCb)},
                {"com.jalvirex.fxc.tchatrecord.video.witness.TChatVideoRecordActivity", "questionJson",
                        (Runnable) () -> TKPluginHelper.tchatVideoRecordAuto(mHost).questionJson("x").start(mCb)}};
        String lastId = null;
        for (int i = 0; i < flows.length; i++) {
            ((Runnable) flows[i][2]).run();
            Intent screen = started();
            assertEquals(flows[i][0], screen.getComponent().getClassName());
            assertEquals("x", screen.getStringExtra((String) flows[i][1]));
            // Each flow registers under a new callbackId, so no id repeats from one flow to the
            // next.
            assertNotEquals(lastId, screen.getStringExtra("callbackId"));
            lastId = screen.getStringExtra("callbackId");
            report(screen, new JSONObject().put("error_no", "0").put("n", i));
            // This second report, with error_no "1", must not reach mCb; only the first one
            // counts, so each flow adds exactly one map carrying its own n.
            report(screen, new JSONObject().put("error_no", "1"));
            assertEquals(i + 1, mResults.size());
            assertEquals("" + i, mResults.get(i).get("n"));
        }

        // headers go as JSON text; a non-JSON report takes the listener and reaches nobody
        TKPluginHelper.videoRecordAuto(mHost).requestHeaders(new JSONObject("{\"h\":1}")).start(mCb);
        Intent screen = started();
        // requestHeaders travels as JSON text in a string extra, not as an object.
        assertEquals("{\"h\":1}", screen.getStringExtra("requestHeaders"));
        report(screen, "not json");
        // This report finds no listener, because the earlier non-JSON report used it up, so the
        // count stays at the number of flows.
        report(screen, new JSONObject("{\"error_no\":\"0\"}"));
        assertEquals(flows.length, mResults.size());
    }

    @Test
    public void deniedPermissionRemovesTheListener() throws Exception {
        PackageManager pm = mHost.getPackageManager();
        shadowOf(pm).setShouldShowRequestPermissionRationale(CAMERA, true);
        shadowOf(pm).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        // the flow takes the next flow number as its callbackId
        String id = "" + (FlowNoGenerater.getInstance().generaterFlowNo() + 1);
        TKPluginHelper.tchatVideoRecordAuto(mHost).start(mCb);
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(mHost).getNextStartedActivity();
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Robolectric's permission request is answered with both permissions denied, and the
        // requested names are echoed back as the system would echo them.
        shadowOf(mHost).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        assertNull(started());
        // With nothing started, a report to the predicted id reaches nobody, which shows the
        // denial removed the listener.
        TkCallbackManager.getInstance().sendCallback(id, new JSONObject("{\"error_no\":\"0\"}"), null);
        assertTrue(mResults.isEmpty());
    }

    @Test
    public void recordSelfChecksItsSettingsBeforeStarting() {
        grantAll();
        // shortestTime 4 fails with -600301 and never reaches the text check; shortestTime 5
        // passes it, and the empty readString then fails with -600303.
        TKPluginHelper.videoRecordSelf(mHost).shortestTime(4).start(mCb);
        TKPluginHelper.videoRecordSelf(mHost).shortestTime(5).readString("").start(mCb);
        assertEquals("-600301", mResults.get(0).get("error_no"));
        assertEquals("-600303", mResults.get(1).get("error_no"));
        assertNull(started());
    }

    @Test
    public void questionsSurviveTheParcelAndNullCallbacksThrow() {
        grantAll();
        Question q = new Question();
        q.tip_content = "问题";
        q.wait_time = 8;
        q.timeout_tip = "超时";
        TKPluginHelper.vhVideoRecordAuto(mHost).questions(new ArrayList<>(Arrays.asList(q))).start(mCb);
        Intent screen = started();
        // Round-trips the intent through a Parcel to show that Question is written and read field
        // by field.
        Parcel p = Parcel.obtain();
        screen.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent read = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // Without Question's class loader, the unparcelled extras could not rebuild the Question
        // objects.
        read.setExtrasClassLoader(Question.class.getClassLoader());
        Question back = read.<Question>getParcelableArrayListExtra("questions").get(0);
        assertEquals("问题/8/超时", back.tip_content + "/" + back.wait_time + "/" + back.timeout_tip);

        // Every one of the eight builders must refuse a null callback.
        Runnable[] nullStarts = {
                () -> TKPluginHelper.twoWayVideoWitness(mHost).start(null),
                () -> TKPluginHelper.faceLiveness(mHost).start(null),
                () -> TKPluginHelper.tchatFaceLiveness(mHost).start(null),
                () -> TKPluginHelper.videoRecordAuto(mHost).start(null),
                () -> TKPluginHelper.videoRecordSelf(mHost).start(null),
                () -> TKPluginHelper.vhVideoRecordAuto(mHost).start(null),
                () -> TKPluginHelper.tchatVhVideoRecordAuto(mHost).start(null),
                () -> TKPluginHelper.tchatVideoRecordAuto(mHost).start(null)};
        for (Runnable r : nullStarts) {
            try {
                r.run();
                // fail() throws AssertionError, which the catch below does not take, so a start
                // that does not throw fails the test.
                fail();
            } catch (IllegalStateException e) {
                assertEquals("callback == null", e.getMessage());
            }
        }
    }
}
