// Part of the stand-in for obratra-server: one api call, with the helpers the modules share.
package com.obratra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class Call {
    public final StandInServer server;
    public final Store store;
    /** The posted _json, {} when absent. */
    public final JSONObject json;
    /** The posted sid, null when absent. */
    public final String sid;
    /** The Host of the request, used in the URLs of files. */
    public final String host;

    Call(StandInServer server, JSONObject json, String sid, String host) {
        this.server = server;
        this.store = server.store;
        this.json = json;
        this.sid = sid;
        this.host = host;
    }

    /** The caller's user document; a missing or unknown sid answers unlogin. */
    public JSONObject user() {
        JSONObject user = userOrNull();
        if (user == null) {
            throw new Fail("unlogin", "登录信息过期请重新登录");
        }
        return user;
    }

    public JSONObject userOrNull() {
        long uid = server.uidOf(sid);
        return uid == 0 ? null : store.get("user", uid);
    }

    public long uid() {
        return user().getLongValue("userId");
    }

    /** A long the request must carry, else invalid. */
    public long id(String key) {
        long id = json.getLongValue(key);
        if (id == 0) {
            throw Fail.invalid();
        }
        return id;
    }

    public String url(String fileId) {
        return StandInServer.url(host, fileId);
    }

    /** A user as people lists show them, or null for an unknown id. */
    public JSONObject person(long uid) {
        return person(server, host, uid);
    }

    static JSONObject person(StandInServer server, String host, long uid) {
        JSONObject user = server.store.get("user", uid);
        if (user == null) {
            return null;
        }
        JSONObject person = new JSONObject();
        person.put("userId", uid);
        person.put("nickName", user.getString("nickName"));
        person.put("mobile", user.getString("mobile"));
        person.put("sex", user.getString("sex"));
        person.put("headUrl", StandInServer.url(host, user.getString("headFileId")));
        person.put("smallHeadUrl", person.getString("headUrl"));
        person.put("selectInfo", People.selectInfo(uid));
        person.put("letter", People.letter(user.getString("nickName")));
        return person;
    }

    /**
     * Puts one page of items under key, from the request's nextIndex (0 first) and nextSize
     * (default 20), and the next page's nextIndex, 0 at the end.
     */
    public JSONObject page(JSONObject data, String key, List<JSONObject> items) {
        int from = (int) Math.min(items.size(), Math.max(0, json.getLongValue("nextIndex")));
        int size = json.getIntValue("nextSize");
        int to = (int) Math.min(items.size(), (long) from + (size > 0 ? size : 20));
        JSONArray page = new JSONArray();
        page.addAll(items.subList(from, to));
        data.put(key, page);
        data.put("nextIndex", to < items.size() ? to : 0);
        return data;
    }

    public void push(long uid, String route, JSONObject data) {
        server.push(uid, route, data);
    }

    /** Wraps one value as the reply's data, e.g. wrap("object", user). */
    public static JSONObject wrap(String key, Object value) {
        JSONObject data = new JSONObject();
        data.put(key, value);
        return data;
    }
}
