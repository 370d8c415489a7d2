// Stand-in for obratra-server, the app's backend (HTTP api, websocket push, the OSS file bucket); own code written from the client's calls.
package com.obratra.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

/**
 * One loopback port serves the HTTP api (POST /obratra-server/http/api<path>, form fields _json and
 * sid), the websocket (/obratra-server/ws/api/<url-encoded json>) and the files standing in for the
 * OSS bucket (PUT and GET /obratra-server/file/<key>), among them a placeholder for the ffmpeg
 * plug-in (GET /android_lib/ffmpeg/<abi>/ffmpeg). Everything is kept in memory, and every api
 * call and websocket event runs under this object's lock.
 */
public class StandInServer {

    /** Registers a domain's routes; the modules are listed once, in MODULES. */
    public interface Module {
        void register(StandInServer server);
    }

    /** Answers one api path: returns the reply's data (null for {}), or throws Fail. */
    public interface Handler {
        JSONObject handle(Call call) throws Exception;
    }

    /** The domain modules, one line each. */
    private static final List<Supplier<Module>> MODULES = List.of(
            AccountApi::new,
            UserApi::new,
            ConfigApi::new,
            GuideApi::new,
            FriendApi::new,
            MessageApi::new,
            WebappApi::new,
            FeedApi::new,
            OrgApi::new,
            CompanyApi::new,
            ProjectApi::new,
            WeatherApi::new,
            Records::new,
            GroupApi::new
    );

    public static final String Base = "/obratra-server";
    public static final String Route_Login = "/account/session/login/v1";
    public static final String Route_PushDelete = "/user/pushMessage/delete/v1";

    public final Store store = new Store();
    /** The keys of /config/info/v1 that the server is given (provider lists, pop-ups). */
    public final JSONObject config = new JSONObject();
    /** The SMS codes issued, per mobile. */
    final Map<String, String> codes = new HashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();
    /** Plain GET paths outside the api (the web apps): the body for the request's Host. */
    private final Map<String, Function<String, String>> pages = new HashMap<>();
    private final Map<String, List<ToIntFunction<Long>>> counters = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Sids ended because the account signed in on another device. */
    private final Set<String> kicked = new HashSet<>();
    private final Map<Long, Map<Long, JSONObject>> pushes = new HashMap<>();
    private final List<Socket> sockets = new ArrayList<>();
    private JSONObject update;
    private long pushSeq;
    private final NanoWSD http;

    private static class Session {
        final long uid;
        final String clientType;

        Session(long uid, String clientType) {
            this.uid = uid;
            this.clientType = clientType;
        }
    }

    private StandInServer(int port) {
        http = new NanoWSD("127.0.0.1", port) {
            @Override
            protected WebSocket openWebSocket(IHTTPSession session) {
                return new Socket(session);
            }

            @Override
            protected Response serveHttp(IHTTPSession session) {
                return serveHttpCall(session);
            }

            @Override
            protected boolean useGzipWhenAccepted(Response r) {
                return false;
            }

            @Override
            protected ClientHandler createClientHandler(java.net.Socket socket, InputStream in) {
                return super.createClientHandler(socket, new MethodCase(in));
            }
        };
        for (Supplier<Module> m : MODULES) {
            m.get().register(this);
        }
        // The video compression plug-in the app downloads (VideoChooserActivity): the real ffmpeg can't be had
        // and the trimmer stand-in doesn't run it, so a plain placeholder stands at both of its paths.
        for (String abi : new String[]{"x86", "armeabi-v7a"}) {
            putFile("android_lib/ffmpeg/" + abi + "/ffmpeg", "ffmpeg plug-in placeholder".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port, see port()). */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        // No read timeout: a websocket stays idle for up to a minute between heartbeats.
        server.http.start(0, true);
        return server;
    }

    public void stop() {
        http.stop();
    }

    public int port() {
        return http.getListeningPort();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        log("listening on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    static void log(String line) {
        System.out.println("[obratra-server] " + line);
    }

    /* ---------------------------------------------------------------------------------------------
     * Helpers for the modules
     * -------------------------------------------------------------------------------------------*/

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public void page(String path, Function<String, String> body) {
        pages.put(path, body);
    }

    /** Adds to a /user/count/v1 key (appCount, msgCount, contactCount) a count per user id. */
    public void counter(String key, ToIntFunction<Long> count) {
        counters.computeIfAbsent(key, k -> new ArrayList<>()).add(count);
    }

    public synchronized int count(String key, long uid) {
        int n = 0;
        for (ToIntFunction<Long> f : counters.getOrDefault(key, List.of())) {
            n += f.applyAsInt(uid);
        }
        return n;
    }

    /** The URL this server serves a fileId at; a fileId that is already a URL is kept. */
    public static String url(String host, String fileId) {
        if (fileId == null || fileId.isEmpty() || fileId.startsWith("http")) {
            return fileId;
        }
        return "http://" + host + Base + "/file/" + fileId;
    }

    /** Queues a push frame for the user, sends it to the user's open sockets; kept until acked. */
    public synchronized void push(long uid, String route, JSONObject data) {
        JSONObject frame = frame(route, "success", data, ++pushSeq);
        pushes.computeIfAbsent(uid, k -> new LinkedHashMap<>()).put(pushSeq, frame);
        for (Socket s : new ArrayList<>(sockets)) {
            if (s.session.uid == uid) {
                s.deliver(frame.toJSONString());
            }
        }
    }

    /** The pushes the user has not acked yet. */
    public synchronized int unacked(long uid) {
        return pushes.getOrDefault(uid, Map.of()).size();
    }

    /** Closes the user's open sockets, as a lost connection does; the client connects again. */
    public synchronized void disconnect(long uid) {
        for (Socket s : new ArrayList<>(sockets)) {
            if (s.session.uid == uid) {
                sockets.remove(s);
                try {
                    s.close(NanoWSD.WebSocketFrame.CloseCode.GoingAway, "", false);
                } catch (IOException e) {
                    log(e.toString());
                }
            }
        }
    }

    private static JSONObject frame(String route, String code, JSONObject data, long pushId) {
        JSONObject frame = new JSONObject();
        frame.put("route", route);
        frame.put("code", code);
        frame.put("data", data == null ? new JSONObject() : data);
        frame.put("pushId", pushId);
        return frame;
    }

    /* ---------------------------------------------------------------------------------------------
     * Sessions
     * -------------------------------------------------------------------------------------------*/

    /**
     * Opens a session. An account holds one session per client type: the one before is ended, and
     * its device gets the push /push/user/loginSomewhere.
     */
    public synchronized String login(long uid, String clientType) {
        for (Session old : new HashSet<>(sessions.values())) {
            if (old.uid == uid && old.clientType.equals(clientType)) {
                end(old, true);
            }
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, new Session(uid, clientType));
        return sid;
    }

    public synchronized void logout(String sid) {
        Session session = sessions.get(sid);
        if (session != null) {
            end(session, false);
        }
    }

    /** The user id of a valid sid, else 0. */
    public synchronized long uidOf(String sid) {
        Session session = sid == null ? null : sessions.get(sid);
        return session == null ? 0 : session.uid;
    }

    private void end(Session session, boolean kick) {
        sessions.entrySet().removeIf(e -> {
            if (e.getValue() == session && kick) {
                kicked.add(e.getKey());
            }
            return e.getValue() == session;
        });
        for (Socket s : new ArrayList<>(sockets)) {
            if (s.session == session) {
                sockets.remove(s);
                if (kick) {
                    s.deliver(frame("/push/user/loginSomewhere", "success", null, 0).toJSONString());
                }
            }
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Files, the update package and the SMS codes (also for tests, in-process)
     * -------------------------------------------------------------------------------------------*/

    public synchronized void putFile(String key, byte[] bytes) {
        files.put(key, bytes);
    }

    public synchronized byte[] file(String key) {
        return files.get(key);
    }

    /** Offers an update: clients below versionCode get app.hasNew, and the package at app.url. */
    public synchronized void setUpdate(int versionCode, boolean force, String info, byte[] apk) {
        String key = "update/obratra-" + versionCode + ".apk";
        putFile(key, apk);
        update = new JSONObject();
        update.put("version", versionCode);
        update.put("force", force);
        update.put("info", info);
        update.put("fileId", key);
    }

    public synchronized JSONObject update() {
        return update;
    }

    /** The last SMS code issued for the mobile (the stand-in logs it instead of sending an SMS). */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    /* ---------------------------------------------------------------------------------------------
     * HTTP
     * -------------------------------------------------------------------------------------------*/

    private NanoHTTPD.Response serveHttpCall(NanoHTTPD.IHTTPSession session) {
        String uri = session.getUri();
        NanoHTTPD.Method method = session.getMethod();
        try {
            // Files at their key under /file/, and the files the server was given at a plain path.
            if (uri.startsWith(Base + "/file/") || method == NanoHTTPD.Method.GET && file(uri.substring(1)) != null) {
                String key = uri.startsWith(Base + "/file/") ? uri.substring(Base.length() + 6) : uri.substring(1);
                if (method == NanoHTTPD.Method.PUT) {
                    putFile(key, body(session));
                    return text(NanoHTTPD.Response.Status.OK, "ok");
                }
                byte[] bytes = file(key);
                if (bytes != null) {
                    String mime = URLConnection.guessContentTypeFromName(key);
                    // A HEAD gets the headers alone, with the file's real length.
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime == null ? "application/octet-stream" : mime,
                            new ByteArrayInputStream(method == NanoHTTPD.Method.HEAD ? new byte[0] : bytes), bytes.length);
                }
            } else if (uri.startsWith(Base + "/update/") && method == NanoHTTPD.Method.PUT) {
                // Admin route: PUT /obratra-server/update/<versionCode>?force=true&info=... with the package.
                Map<String, String> q = session.getParms();
                setUpdate(Integer.parseInt(uri.substring(Base.length() + 8)), Boolean.parseBoolean(q.get("force")), q.get("info"), body(session));
                return text(NanoHTTPD.Response.Status.OK, "ok");
            } else if (pages.containsKey(uri) && method == NanoHTTPD.Method.GET) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, URLConnection.guessContentTypeFromName(uri)
                        + "; charset=UTF-8", pages.get(uri).apply(session.getHeaders().get("host")));
            } else if (uri.startsWith(Base + "/http/api/") && method == NanoHTTPD.Method.POST) {
                session.parseBody(new HashMap<>());
                String path = uri.substring(Base.length() + 9);
                JSONObject reply = api(path, session.getParms(), session.getHeaders().get("host"));
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=UTF-8", reply.toJSONString());
            }
        } catch (IOException | NanoHTTPD.ResponseException | RuntimeException e) {
            e.printStackTrace();
            return text(NanoHTTPD.Response.Status.INTERNAL_ERROR, e.toString());
        }
        return text(NanoHTTPD.Response.Status.NOT_FOUND, "not found");
    }

    private static NanoHTTPD.Response text(NanoHTTPD.Response.Status status, String text) {
        return NanoHTTPD.newFixedLengthResponse(status, "text/plain", text);
    }

    private static byte[] body(NanoHTTPD.IHTTPSession session) throws IOException {
        byte[] bytes = new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))];
        new DataInputStream(session.getInputStream()).readFully(bytes);
        return bytes;
    }

    /** Runs one api call and builds the envelope {code, msg, md5, data}. */
    private JSONObject api(String path, Map<String, String> form, String host) {
        JSONObject reply = new JSONObject();
        JSONObject data = null;
        String code = "success";
        try {
            Handler handler = routes.get(path);
            if (handler == null) {
                throw new Fail("notfound", "not found");
            }
            JSONObject json;
            try {
                json = JSON.parseObject(form.getOrDefault("_json", "{}"));
            } catch (RuntimeException e) {
                throw Fail.invalid();
            }
            synchronized (this) {
                data = handler.handle(new Call(this, json == null ? new JSONObject() : json, form.get("sid"), host));
            }
        } catch (Fail f) {
            code = f.code;
            reply.put("msg", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = "exception";
            reply.put("msg", e.toString());
        }
        if (data == null) {
            data = new JSONObject();
        }
        reply.put("code", code);
        reply.put("md5", md5(data.toJSONString()));
        reply.put("data", data);
        log(path + " -> " + code);
        return reply;
    }

    private static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Upper-cases the method of a connection's first request line: the app's websocket client sends "get". */
    private static class MethodCase extends FilterInputStream {
        private boolean inMethod = true;

        MethodCase(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            return inMethod ? up(b) : b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            int n = super.read(buf, off, len);
            for (int i = off; inMethod && i < off + n; i++) {
                buf[i] = (byte) up(buf[i]);
            }
            return n;
        }

        private int up(int b) {
            if (b == ' ') {
                inMethod = false;
            }
            return inMethod && b >= 'a' && b <= 'z' ? b - 32 : b;
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Websocket: the session login on connect, the heartbeat "1" -> "0", push acks
     * -------------------------------------------------------------------------------------------*/

    private class Socket extends NanoWSD.WebSocket {
        final String host;
        Session session;

        Socket(NanoHTTPD.IHTTPSession handshake) {
            super(handshake);
            host = handshake.getHeaders().get("host");
        }

        void deliver(String text) {
            try {
                send(text);
            } catch (IOException e) {
                synchronized (StandInServer.this) {
                    sockets.remove(this);
                }
            }
        }

        @Override
        protected void onOpen() {
            String uri = getHandshakeRequest().getUri();
            JSONObject request = JSON.parseObject(uri.substring(uri.indexOf("/ws/api/") + 8));
            JSONObject param = request.getJSONObject("param");
            String oldSid = param == null ? null : param.getString("oldSid");
            synchronized (StandInServer.this) {
                if (kicked.contains(oldSid)) {
                    deliver(frame("/push/user/loginSomewhere", "success", null, 0).toJSONString());
                    return;
                }
                session = sessions.get(oldSid);
                if (session == null) {
                    deliver(frame(Route_Login, "sid_not_exist", null, 0).toJSONString());
                    return;
                }
                // The sid is rotated; the old one stays valid for the requests still under way.
                String sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sid, session);
                sockets.add(this);
                JSONObject object = Call.person(StandInServer.this, host, session.uid);
                object.put("newSid", sid);
                JSONObject data = new JSONObject();
                data.put("object", object);
                deliver(frame(Route_Login, "success", data, 0).toJSONString());
                for (JSONObject frame : pushes.getOrDefault(session.uid, Map.of()).values()) {
                    deliver(frame.toJSONString());
                }
            }
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame message) {
            String text = message.getTextPayload();
            if ("1".equals(text)) {
                deliver("0");
                return;
            }
            JSONObject request = JSON.parseObject(text);
            if (session != null && Route_PushDelete.equals(request.getString("route"))) {
                synchronized (StandInServer.this) {
                    pushes.getOrDefault(session.uid, new HashMap<>()).remove(request.getJSONObject("param").getLongValue("pushId"));
                }
                deliver(frame(Route_PushDelete, "success", null, 0).toJSONString());
            }
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            synchronized (StandInServer.this) {
                sockets.remove(this);
            }
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }
}
