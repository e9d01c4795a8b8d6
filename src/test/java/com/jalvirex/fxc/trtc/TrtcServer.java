/*
 * Runs a JDK HttpServer on loopback at a port the system picks. It reads each request body as a
 * URL-encoded form, adds the map to posts, and replies. Only 501301 waits on hold and gets the
 * settable reply; every other funcNo gets an echo of itself. The test thread changes reply, status
 * and hold while the server thread reads them, which is why they are volatile and posts is a
 * CopyOnWriteArrayList. await runs the Robolectric main looper over and over so results posted
 * from the app's worker threads get handled.
 */
package com.jalvirex.fxc.trtc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Witness server on 127.0.0.1: records each form POST, answers 501301 with {@link #reply}. */
final class TrtcServer {
    /**
     * The handler thread appends here while the test thread streams over the list.
     */
    final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();
    volatile String reply = "{\"error_no\":0,\"results\":[]}";
    /**
     * Used for every response, not just 501301.
     */
    volatile int status = 200;
    /** 501301 is answered once this is counted down. */
    volatile CountDownLatch hold = new CountDownLatch(0);
    private final HttpServer mHttp;

    TrtcServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the default.
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttp.createContext("/", ex -> {
            Map<String, String> p = new HashMap<>();
            // Each pair is split at its first '=' only, so values may contain '='. A key with no
            // '=' maps to "", and an empty body gives one entry with key "" and value "".
            for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] a = kv.split("=", 2);
                p.put(URLDecoder.decode(a[0], "UTF-8"), a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
            }
            // The post is recorded before any wait, so tests can see an apply that has not been
            // answered yet.
            posts.add(p);
            String funcNo = p.get("funcNo");
            if ("501301".equals(funcNo)) {
                try {
                    // With no executor set, the JDK server handles requests on its one dispatcher
                    // thread, so while this waits every other request waits too.
                    hold.await();
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so the interrupt is wrapped in one.
                    throw new java.io.IOException(e);
                }
            }
            // For example, funcNo 501302 gets {"error_no":0,"results":[{"f":"501302"}]}, and a
            // post with no funcNo gets "null" there.
            byte[] body = ("501301".equals(funcNo) ? reply : "{\"error_no\":0,\"results\":[{\"f\":\"" + funcNo + "\"}]}")
                    .getBytes(StandardCharsets.UTF_8);
            // The body length is known, so the response has a fixed Content-Length.
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        mHttp.start();
    }

    String url() {
        // Ends with '/' and uses the port chosen when the server was bound.
        return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
    }

    List<Map<String, String>> with(String key, String value) {
        // value.equals means a post that lacks the key never matches.
        return posts.stream().filter(p -> value.equals(p.get(key))).collect(Collectors.toList());
    }

    void stop() {
        // A delay of 0 stops at once without waiting for exchanges still in progress.
        mHttp.stop(0);
    }

    /** Runs the main looper until cond holds, as the app's threads answer. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // 800 tries with a 10 ms sleep between them give about 8 seconds plus looper time before
        // the test fails.
        for (int i = 0; i < 800; i++) {
            // Runs what has been posted to the main looper so far, including work handed over by
            // app threads, before checking the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
