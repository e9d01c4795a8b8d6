/*
 * Robolectric tests of TKStatisticEventHelper event uploads and of NetWorkRequestCompat, run
 * against a local HttpServer on a free loopback port. handle turns each request into a JSONObject
 * from either a JSON body or a URL-encoded form, adds the "@json" and "@X-A" markers, queues it in
 * received and replies with the current reply text. send fires one event, waits for the server to
 * receive it, then waits for a task to reach the main looper and runs it, so that reply handling
 * such as storing the flow number is done before the next event. setUp clears the helper singleton
 * so that its remembered flow number and start times begin fresh in each test.
 */
package com.jalvirex.fxc.open.base.common;

import static com.jalvirex.fxc.open.base.common.StatisticEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.thinkive.framework.config.ConfigManager;
import com.android.thinkive.framework.network.ResponseListener;
import com.jalvirex.fxc.open.base.tools.NetWorkRequestCompat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatisticEventTest {

    private HttpServer server;
    private String url;
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String reply = "{}";

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(TKStatisticEventHelper.class, "sInstance", null);
        // Port 0 lets the system choose a free port, which is read back to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/event";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Records each request as JSON: its fields, plus "@json" and the header "@X-A". */
    private void handle(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONObject got = new JSONObject();
            if (ex.getRequestHeaders().getFirst("Content-Type").startsWith("application/json")) {
                got = new JSONObject(body).put("@json", true);
            } else {
                for (String pair : body.split("&")) {
                    // The split limit of 2 keeps any "=" inside a value. For example,
                    // "k=v&eventNo=01001" becomes {k: v, eventNo: 01001}.
                    String[] kv = pair.split("=", 2);
                    got.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            // putOpt skips a null value, so "@X-A" appears only when the request carried that
            // header.
            got.putOpt("@X-A", ex.getRequestHeaders().getFirst("X-A"));
            received.add(got);
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Map<String, String> params(String... kv) {
        Map<String, String> map = new HashMap<>();
        map.put("eventUrl", url);
        // Arguments come as key, value pairs. Every map starts with eventUrl pointing at the local
        // server.
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    private JSONObject send(StatisticEvent event, Map<String, String> params) throws Exception {
        TKStatisticEventHelper.getInstance().onEvent(event, params);
        JSONObject got = received.poll(5, TimeUnit.SECONDS);
        // wait for the reply to be posted to the main thread, then hand it to the handler
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    @Test
    public void witnessEventsUploadedWithFlowNoHeadersAndJsonBody() throws Exception {
        reply = "{\"data\":{\"eventFlowNo\":\"F1\"}}";
        // requestHeaders as JSON together with isRestFull "1" produce a JSON body carrying header
        // X-A.
        JSONObject got = send(VIDEO_WITNESS_QUEUE_START, params("requestHeaders", "{\"X-A\":\"1\"}", "isRestFull", "1", "k", "v"));
        assertEquals("01001", got.getString("eventNo"));
        assertEquals("用户加入排队", got.getString("eventMsg"));
        assertEquals("0", got.getString("witnessType"));
        assertEquals("1", got.getString("eventResult"));
        assertEquals("v", got.getString("k"));
        assertEquals("1", got.getString("@X-A"));
        assertTrue(got.has("@json"));
        // No flow number is known yet for the first event, so eventFlowNo is absent or null.
        assertTrue(got.isNull("eventFlowNo"));

        reply = "{\"data\":{\"eventFlowNo\":\"F2\"}}";
        got = send(VIDEO_WITNESS_QUEUE_HOLD_DOWN, params());
        assertEquals("01002", got.getString("eventNo"));
        assertEquals("用户取消排队", got.getString("eventMsg"));
        assertEquals("0", got.getString("eventResult"));
        // The F1 returned by the first reply is sent along with later events. Without
        // requestHeaders or isRestFull the body is a form with no X-A header.
        assertEquals("F1", got.getString("eventFlowNo"));
        assertTrue(Long.parseLong(got.getString("durationTime")) >= 0);
        assertFalse(got.has("@json"));
        assertFalse(got.has("@X-A"));
        // the first flow number stays
        assertEquals("F1", send(VIDEO_WITNESS_ROOM_START, params()).getString("eventFlowNo"));
    }

    @Test
    public void queueStartReportedOnceUntilItsDurationIsRead() throws Exception {
        assertEquals("01001", send(VIDEO_WITNESS_QUEUE_START, params()).getString("eventNo"));
        // a repeat sends nothing: the next request received is the error
        TKStatisticEventHelper.getInstance().onEvent(VIDEO_WITNESS_QUEUE_START, params());
        JSONObject got = send(VIDEO_WITNESS_QUEUE_ERROR, params("event_err", "断开"));
        assertEquals("01004", got.getString("eventNo"));
        assertEquals("断开", got.getString("eventMsg"));
        // The error event carries durationTime and releases the start, so the following start is
        // sent again.
        assertTrue(got.has("durationTime"));
        assertEquals("01001", send(VIDEO_WITNESS_QUEUE_START, params()).getString("eventNo"));
        // errorNo -10 turns a hold-down into event 01003, with its own message.
        got = send(VIDEO_WITNESS_QUEUE_HOLD_DOWN, params("errorNo", "-10"));
        assertEquals("01003", got.getString("eventNo"));
        assertEquals("无坐席在线", got.getString("eventMsg"));
        assertTrue(got.has("durationTime"));
        // no eventUrl: nothing is sent
        Map<String, String> noUrl = params();
        noUrl.remove("eventUrl");
        TKStatisticEventHelper.getInstance().onEvent(VIDEO_WITNESS_QUEUE_START, noUrl);
        // The start without eventUrl sent nothing and did not count as reported, or this start
        // would have been suppressed.
        assertEquals("01001", send(VIDEO_WITNESS_QUEUE_START, params()).getString("eventNo"));
    }

    @Test
    public void connectErrorMessagesByErrorNo() throws Exception {
        // The queue-succeed event sets the start point for the duration reported on the connect
        // error.
        TKStatisticEventHelper.getInstance().onEvent(VIDEO_WITNESS_QUEUE_SUCCEED, params());
        JSONObject got = send(VIDEO_WITNESS_CONNECT_ERROR, params("errorNo", "-4"));
        assertEquals("02003", got.getString("eventNo"));
        assertEquals("用户连接异常", got.getString("eventMsg"));
        assertTrue(got.has("durationTime"));
        got = send(VIDEO_WITNESS_CONNECT_ERROR, params("errorNo", "-5"));
        assertEquals("用户连接超时", got.getString("eventMsg"));
        // The second connect error carries no durationTime, so the duration is reported only once.
        assertFalse(got.has("durationTime"));
        assertEquals("自定", send(VIDEO_WITNESS_CONNECT_ERROR, params("errorNo", "-9", "event_err", "自定")).getString("eventMsg"));
        // Any other errorNo takes its message from event_err, and eventMsg is omitted when there
        // is none.
        assertFalse(send(VIDEO_WITNESS_CONNECT_ERROR, params("errorNo", "-9")).has("eventMsg"));
    }

    @Test
    public void livenessResultAndMalformedHeaders() throws Exception {
        TKStatisticEventHelper.getInstance().onEvent(TK_LIVE_DETECT_START, params());
        // errorNo 0 yields 05004 with result 1. The malformed requestHeaders is skipped, and the
        // event is still sent without the header.
        JSONObject got = send(TK_LIVE_DETECT_RESULT, params("errorNo", "0", "requestHeaders", "{\"X-A\":"));
        assertEquals("05004", got.getString("eventNo"));
        assertEquals("1", got.getString("eventResult"));
        assertFalse(got.has("@X-A"));
        got = send(TK_LIVE_DETECT_RESULT, params("errorNo", "-3", "event_err", "不通过"));
        assertEquals("05010", got.getString("eventNo"));
        assertEquals("0", got.getString("eventResult"));
        assertEquals("不通过", got.getString("eventMsg"));
        // errorNo -3 yields 05010 with result 0, and -8 on the one-way video result yields 06309.
        assertEquals("06309", send(TK_TCHAT_ONE_WAY_VIDEO_RESULT, params("errorNo", "-8")).getString("eventNo"));
    }

    @Test
    public void requestsGoToTheSettingsServerAndAnswerOnTheMainThread() throws Exception {
        // Points FXC_SERVER_URL in ConfigManager's Properties at the local server, which the
        // request without a url then uses.
        Properties item = ReflectionHelpers.getField(ConfigManager.getInstance(), "mItem");
        item.setProperty("FXC_SERVER_URL", url);
        reply = "{\"error_no\":\"0\"}";
        final StringBuilder answers = new StringBuilder();
        ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>() {
            public void onResponse(JSONObject r) {
                answers.append(r).append(Looper.myLooper() == Looper.getMainLooper() ? " main;" : " worker;");
            }
            public void onErrorResponse(Exception e) {
                answers.append(Looper.myLooper() == Looper.getMainLooper() ? "error main;" : "error worker;");
            }
        };
        HashMap<String, String> p = new HashMap<>();
        p.put("funcNo", "501546");
        NetWorkRequestCompat.request(p, listener);
        assertEquals("501546", received.poll(5, TimeUnit.SECONDS).getString("funcNo"));
        waitFor(answers, 1);
        // Once the server is stopped the request fails, and the error is also delivered on the
        // main thread.
        server.stop(0);
        NetWorkRequestCompat.request(url, p, listener);
        waitFor(answers, 2);
        assertEquals("{\"error_no\":\"0\"} main;error main;", answers.toString());
    }

    private void waitFor(StringBuilder answers, int count) throws InterruptedException {
        // Each answer appends exactly one ';'. The loop polls for up to five seconds and idles the
        // main looper each round so posted answers can run.
        for (int i = 0; i < 250 && answers.chars().filter(c -> c == ';').count() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
