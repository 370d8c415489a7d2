/*
 * Checks how RestfulHttp routes a reply envelope of code, msg and data. An HTTP server on loopback
 * answers with the code taken from the request path and echoes the posted _json back under
 * data.sent. A RecordingHandler, installed as the RestfulHandler for each test, writes every
 * handler callback into handled, while request() keeps what the Response's onSuccess received.
 * setUp installs the handler before any request, and tearDown restores the previous one.
 */
package com.valretro.common.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RestfulHttp against a loopback server whose reply code is the request path: the data of a
 * success reaches the Response, an unknown code goes with its msg to the RestfulHandler, and
 * unlogin to the handler's own callback.
 */
@RunWith(RobolectricTestRunner.class)
public class RestfulHttpTest {

    private HttpServer server;
    private RestfulHandler previous;
    /**
     * Entries read kind:…:name in arrival order; request() watches the list's size to see that a
     * handler call happened.
     */
    private final List<String> handled = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which request() reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The regex keeps only the value of the _json form field, which is then URL-decoded;
            // if no _json field is present, replaceFirst leaves the body unchanged.
            String json = URLDecoder.decode(body.replaceFirst(".*_json=([^&]*).*", "$1"), "UTF-8");
            // The path without its leading slash becomes the code, so "/exists" gives "exists".
            String code = exchange.getRequestURI().getPath().substring(1);
            JSONObject reply = new JSONObject();
            reply.put("code", code);
            // Only "exists" carries a msg, so the business handler can be checked for receiving
            // it.
            reply.put("msg", "exists".equals(code) ? "名称已存在" : "");
            reply.put("data", new JSONObject().fluentPut("sent", JSONObject.parseObject(json)));
            byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            // The HTTP status is always 200; only the envelope's code tells the outcomes apart.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The current handler is kept so tearDown can put it back for other tests.
        previous = RestfulHandler.getInstance();
        RestfulHandler.setHandler(new RecordingHandler());
    }

    @After
    public void tearDown() {
        server.stop(0);
        RestfulHandler.setHandler(previous);
    }

    @Test
    public void replyEnvelopeGoesToResponseOrHandler() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A success code passes data and code to onSuccess, and no handler is called.
        assertEquals("success:张三", request(activity, "success"));
        assertEquals(0, handled.size());

        // "exists" is not a code RestfulHttp knows, so onSuccess is skipped and onRestfulBusiness
        // gets the code and the server's msg.
        assertNull(request(activity, "exists"));
        assertEquals("business:exists:名称已存在:张三", handled.get(0));

        // Unlogin goes to the handler's own callback, again without onSuccess.
        assertNull(request(activity, "unlogin"));
        assertEquals("unlogin:张三", handled.get(1));
    }

    // Posts {"name":"张三"} and waits for the reply; returns what onSuccess got, or null.
    private String request(Activity activity, String code) {
        // One-element arrays let the anonymous Response write results that the enclosing method
        // reads.
        final String[] result = {null};
        final boolean[] done = {false};
        Map<String, String> params = new HashMap<>();
        params.put("_json", "{\"name\":\"张三\"}");
        // The size before the call shows whether this request added a handler entry.
        int before = handled.size();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + code;
        RestfulHttp.request(activity, url, params, new Response() {
            @Override
            public void onSuccess(JSONObject data, String c) {
                result[0] = c + ":" + data.getJSONObject("sent").getString("name");
                done[0] = true;
            }

            @Override
            public boolean onFailed() {
                done[0] = true;
                return false;
            }
        });
        // The loop polls for up to 10 s, idling the main looper so posted callbacks run, until
        // onSuccess or onFailed fires or a handler entry appears.
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && handled.size() == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // The result is null unless onSuccess ran, which also covers a timeout.
        return result[0];
    }

    /**
     * Every handler callback becomes one handled entry, with the name the server echoed back.
     */
    private class RecordingHandler extends RestfulHandler {
        private void record(String what, JSONObject data) {
            handled.add(what + ":" + data.getJSONObject("sent").getString("name"));
        }

        @Override
        public void onRestfulUnlogin(Context c, RequestConfig rc, Response r, JSONObject data, String code) {
            record("unlogin", data);
        }

        @Override
        public void onRestfulBusiness(Context c, RequestConfig rc, Response r, JSONObject data, String code, String msg) {
            record("business:" + code + ":" + msg, data);
        }

        @Override
        public void onRestfulSessionTimeout(Context c, RequestConfig rc, Response r, JSONObject data, String code) {
            record("timeout", data);
        }

        @Override
        public void onRestfulInvalid(Context c, RequestConfig rc, Response r, JSONObject data, String code) {
            record("invalid", data);
        }

        @Override
        public void onRestfulDenied(Context c, RequestConfig rc, Response r, JSONObject data, String code) {
            record("denied", data);
        }

        @Override
        public void onRestfulNotFound(Context c, RequestConfig rc, Response r, JSONObject data, String code) {
            record("notfound", data);
        }

        @Override
        public void onRestfulUnsupport(Context c, RequestConfig rc, Response r, JSONObject data, String code) {
            record("unsupport", data);
        }

        @Override
        public void onRestfulException(Context c, RequestConfig rc, Response r, JSONObject data, String code) {
            record("exception", data);
        }

        @Override
        public void onRestfulUnknown(Context c, RequestConfig rc, Response r, JSONObject data, String code) {
            record("unknown", data);
        }

        @Override
        public void onRequestFail(Context c, Throwable error) {
            // A failed request has no envelope, so the entry holds the error's string instead of a
            // name.
            handled.add("fail:" + error);
        }
    }
}
