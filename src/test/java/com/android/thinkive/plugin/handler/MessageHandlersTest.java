/*
 * Drives the message bridge from the page into OpenMainActivity. Each request is a JSON string
 * routed by funcNo and answered at once with an error_no, and some handlers later push a second
 * message to the page as a javascript:callMessage URL. The helpers send requests from a worker
 * thread while pumping the main looper, and decode the last loaded URL back into JSON. They also
 * fake SIM, network and chooser results to cover app status (60813), phone info and login (60096,
 * answered as 60097) and the file chooser (60817, answered as 60818).
 */
package com.android.thinkive.plugin.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.jalvirex.fxc.open.base.OpenMainActivity;
import com.jalvirex.fxc.open.base.tools.ActivityHelper;
import com.jalvirex.fxc.open.base.tools.AppStatusManager;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlersTest {

    private OpenMainActivity mActivity;
    private WebView mPage;

    @Before
    public void setUp() {
        // 重复点击的记录是静态的
        ReflectionHelpers.setStaticField(ActivityHelper.class, "mActivityJumpTag", null);
        // setup() takes the activity through create, start and resume, so the WebView and its
        // bridge exist before any call. mWebView is read privately because both the bridge and the
        // loaded URLs are looked up on it.
        mActivity = Robolectric.buildActivity(OpenMainActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:1/index.html")).setup().get();
        mPage = ReflectionHelpers.getField(mActivity, "mWebView");
    }

    /** Sends the message as the page does, from the WebView's own thread, and returns the answer. */
    private JSONObject call(String json) throws Exception {
        OpenMainActivity.MessageBridge bridge = (OpenMainActivity.MessageBridge) shadowOf(mPage).getJavascriptInterface("tkMessage");
        // callMessage runs on its own thread while this thread keeps idling the main looper. Any
        // work the handler posts to the main thread can then run and let the call return, instead
        // of blocking the test.
        FutureTask<String> answer = new FutureTask<>(() -> bridge.callMessage(json));
        new Thread(answer).start();
        while (!answer.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return new JSONObject(answer.get());
    }

    private int call60096(String id, String key, String step) throws Exception {
        return call(new JSONObject().put("funcNo", "60096").put("mobileAppId", id)
                .put("mobileAppKey", key).put("step", step).toString()).getInt("error_no");
    }

    /** The last message native code sent to the page, or null. */
    private JSONObject sent() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(mPage).getLastLoadedUrl();
        // Any other URL, such as the page's own address, means native code has sent nothing since
        // the page loaded.
        if (!url.startsWith("javascript:callMessage(")) {
            return null;
        }
        // Strips the prefix and the closing parenthesis, leaving a quoted JavaScript string.
        // JSONTokener unquotes it, so callMessage("{\"a\":1}") yields the text {"a":1}, which is
        // then parsed.
        String quoted = url.substring("javascript:callMessage(".length(), url.length() - 1);
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    private void sim(int state, String operator, String number) {
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setSimState(state);
        tm.setSimOperator(operator);
        tm.setLine1Number(number);
    }

    @Test
    public void bridgeRoutesByFuncNoAndAppStatusFollowsThePage() throws Exception {
        // An unknown funcNo is answered with -1.
        assertEquals(-1, call("{\"funcNo\":\"99999\"}").getInt("error_no"));

        // Only the string "1" enables app status; "true" and a missing field both leave it
        // disabled. 60813 pushes no message to the page.
        assertEquals(1, call("{\"funcNo\":\"60813\",\"isNeedAppStatus\":\"1\"}").getInt("error_no"));
        assertTrue(AppStatusManager.getInstance().isEnableAppStatus(mActivity));
        call("{\"funcNo\":\"60813\",\"isNeedAppStatus\":\"true\"}");
        assertFalse(AppStatusManager.getInstance().isEnableAppStatus(mActivity));
        call("{\"funcNo\":\"60813\",\"isNeedAppStatus\":\"1\"}");
        call("{\"funcNo\":\"60813\"}");
        assertFalse(AppStatusManager.getInstance().isEnableAppStatus(mActivity));
        assertNull(sent());
    }

    @Test
    public void phoneInfoNeedsIdKeyAndStepInThatOrder() throws Exception {
        sim(TelephonyManager.SIM_STATE_READY, "46000", "13812345678");
        // Each missing field has its own code, and the fields are checked in order. With all three
        // empty the id's code wins, then the key's, then the step's.
        assertEquals(-6004101, call60096("", "", ""));
        assertEquals(-6004102, call60096("id", "", ""));
        assertEquals(-6004103, call60096("id", "key", ""));
        // 其他 step 只应答 1，不发结果
        assertEquals(1, call60096("id", "key", "3"));
        assertNull(sent());
    }

    @Test
    public void phoneInfoReportsOperatorAndMaskedPhoneAs60097() throws Exception {
        // Each pair is a SIM operator code and the deviceOperator it maps to. null marks a code
        // with no mapping, which gives error_no -1 and no deviceOperator while the other fields
        // are still sent.
        String[][] cases = {{"46000", "0"}, {"46011", "1"}, {"46001", "2"}, {"310260", null}};
        for (String[] c : cases) {
            sim(TelephonyManager.SIM_STATE_READY, c[0], "+86 138-1234-5678");
            assertEquals(1, call60096("id", "key", "1"));
            JSONObject result = sent();
            assertEquals("60097", result.getString("funcNo"));
            assertEquals("1", result.getString("step"));
            assertEquals(c[1] == null ? -1 : 0, result.getInt("error_no"));
            // The country prefix, spaces and dashes are dropped and digits four to seven are
            // masked, so +86 138-1234-5678 becomes 138****5678.
            assertEquals("138****5678", result.getString("securityPhone"));
            assertEquals(c[1], result.optString("deviceOperator", null));
            assertEquals(103000, new JSONObject(result.getString("resultString")).getInt("resultCode"));
        }
    }

    @Test
    public void phoneInfoFailsWithoutNetworkSimOrNumber() throws Exception {
        sim(TelephonyManager.SIM_STATE_READY, "46000", "13812345678");
        // With no active network the result is -2 and neither phone nor operator is reported.
        // sim() only changes the telephony shadow, so the two later cases also run without a
        // network. They differ by resultCode: 200010 for an absent SIM, 200005 for an empty
        // number.
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call60096("id", "key", "1");
        JSONObject result = sent();
        assertEquals(-2, result.getInt("error_no"));
        assertFalse(result.has("securityPhone") || result.has("deviceOperator"));

        sim(TelephonyManager.SIM_STATE_ABSENT, "", null);
        call60096("id", "key", "1");
        result = sent();
        assertEquals(-2, result.getInt("error_no"));
        assertEquals(200010, new JSONObject(result.getString("resultString")).getInt("resultCode"));

        sim(TelephonyManager.SIM_STATE_READY, "46000", "");
        call60096("id", "key", "1");
        assertEquals(200005, new JSONObject(sent().getString("resultString")).getInt("resultCode"));
    }

    @Test
    public void loginReportsTokenOrFailure() throws Exception {
        sim(TelephonyManager.SIM_STATE_READY, "46003", "13812345678");
        // Step 2 is the login. It answers 1 now and later sends error_no 0, the text 一键登录 and a
        // non-empty token in resultString, but no masked number. With no SIM it sends -3.
        assertEquals(1, call60096("id", "key", "2"));
        JSONObject result = sent();
        assertEquals("2", result.getString("step"));
        assertEquals(0, result.getInt("error_no"));
        assertEquals("一键登录", result.getString("error_info"));
        assertFalse(new JSONObject(result.getString("resultString")).getString("token").isEmpty());
        assertFalse(result.has("securityPhone"));

        sim(TelephonyManager.SIM_STATE_ABSENT, "", null);
        call60096("id", "key", "2");
        assertEquals(-3, sent().getInt("error_no"));
    }

    /** Opens the chooser through 60817 and answers it as the system would. */
    private JSONObject pick(String request, int resultCode, Intent data, Intent[] chooser) throws Exception {
        // 60817 starts a chooser whose EXTRA_INTENT holds the real request. The chooser's result
        // is fed back as the system would deliver it, and the handler then sends one 60818 message
        // to the page.
        assertEquals(1, call(request).getInt("error_no"));
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        chooser[0] = started.getParcelableExtra(Intent.EXTRA_INTENT);
        shadowOf(mActivity).receiveResult(started, resultCode, data);
        JSONObject result = sent();
        assertEquals("60818", result.getString("funcNo"));
        return result;
    }

    @Test
    public void chooserReturnsPickedFileOrCancel() throws Exception {
        Intent[] chooser = new Intent[1];
        // The comma-separated fileType becomes the EXTRA_MIME_TYPES array, and multiple=1 sets
        // EXTRA_ALLOW_MULTIPLE.
        JSONObject result = pick("{\"funcNo\":\"60817\",\"fileType\":\"image/*,application/pdf\",\"multiple\":1}",
                Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.pdf")), chooser);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser[0].getAction());
        assertEquals("[image/*, application/pdf]",
                Arrays.toString(chooser[0].getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        assertTrue(chooser[0].getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals("0", result.getString("error_no"));
        // A file URI is reported as its path; the slashes show escaped because JSONArray.toString
        // escapes them.
        assertEquals("[\"\\/sdcard\\/a.pdf\"]", result.getJSONArray("fileUrl").toString());

        // Cleared again so this second chooser launch is not taken for a repeated click of the
        // first.
        ReflectionHelpers.setStaticField(ActivityHelper.class, "mActivityJumpTag", null);
        // With multiple=2 and no fileType neither extra is set. A cancelled chooser gives error_no
        // "-1" as a string, with 用户取消.
        result = pick("{\"funcNo\":\"60817\",\"multiple\":2}", Activity.RESULT_CANCELED, null, chooser);
        assertFalse(chooser[0].hasExtra(Intent.EXTRA_MIME_TYPES) || chooser[0].hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        assertEquals("-1", result.getString("error_no"));
        assertEquals("用户取消", result.getString("error_info"));
    }

    @Test
    public void multiPickCopiesContentWithoutPath() throws Exception {
        // The clip holds a file URI and two content URIs that share the name note.txt. The
        // intent's own data URI is not reported when ClipData is present.
        ClipData clip = ClipData.newRawUri("", Uri.parse("file:///sdcard/b.jpg"));
        // two documents of one name
        for (String doc : new String[]{"1", "2"}) {
            Uri content = Uri.parse("content://docs/document/" + doc + "/note.txt");
            shadowOf(mActivity.getContentResolver()).registerInputStream(content,
                    new ByteArrayInputStream(("hello" + doc).getBytes(StandardCharsets.UTF_8)));
            clip.addItem(new ClipData.Item(content));
        }
        Intent data = new Intent().setData(Uri.parse("file:///sdcard/ignored.jpg"));
        data.setClipData(clip);

        JSONObject result = pick("{\"funcNo\":\"60817\",\"multiple\":1}", Activity.RESULT_OK, data, new Intent[1]);
        // Three paths come back in clip order: the file URI as its path, then one copy per content
        // URI.
        assertEquals(3, result.getJSONArray("fileUrl").length());
        assertEquals("/sdcard/b.jpg", result.getJSONArray("fileUrl").getString(0));
        for (int i = 1; i <= 2; i++) {
            File copy = new File(result.getJSONArray("fileUrl").getString(i));
            assertEquals("note.txt", copy.getName());
            // Each copy sits in its own folder under the cache directory, so the two note.txt
            // files do not overwrite each other, as their different contents show.
            assertEquals(mActivity.getCacheDir(), copy.getParentFile().getParentFile());
            assertEquals("hello" + i, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        }
    }
}
