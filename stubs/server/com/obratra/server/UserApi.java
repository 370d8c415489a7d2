// Part of the stand-in for obratra-server: the user endpoints (profile, head, badges, device state, suggestions).
package com.obratra.server;

import com.alibaba.fastjson.JSONObject;

public class UserApi implements StandInServer.Module {

    @Override
    public void register(StandInServer s) {
        // Viewer-relative: friend, notify and comment come from the viewer's "friend" document
        // {userId: viewer, friendId, notify, comment}.
        s.route("/user/info/v1", c -> {
            long viewer = c.uid();
            long id = c.id("userId");
            JSONObject object = c.person(id);
            if (object == null) {
                return null;
            }
            JSONObject friend = c.store.first("friend", f -> f.getLongValue("userId") == viewer && f.getLongValue("friendId") == id);
            object.put("friend", friend != null);
            object.put("notify", friend == null || !Boolean.FALSE.equals(friend.getBoolean("notify")));
            object.put("comment", friend == null ? null : friend.getString("comment"));
            return Call.wrap("object", object);
        });

        // Profile completion (and later edits): nickName, sex.
        s.route("/user/info/update/v1", c -> {
            JSONObject user = c.user();
            if (c.json.containsKey("nickName")) {
                String nickName = c.json.getString("nickName");
                if (nickName == null || nickName.trim().isEmpty()) {
                    throw Fail.business("请输入昵称");
                }
                user.put("nickName", nickName.trim());
            }
            if (c.json.containsKey("sex")) {
                user.put("sex", c.json.getString("sex"));
            }
            user.put("completed", true);
            return Call.wrap("object", c.person(user.getLongValue("userId")));
        });

        s.route("/user/head/update/v1", c -> {
            JSONObject user = c.user();
            String fileId = c.json.getString("fileId");
            if (fileId == null || fileId.isEmpty()) {
                throw Fail.invalid();
            }
            user.put("headFileId", fileId);
            return Call.wrap("object", c.person(user.getLongValue("userId")));
        });

        // The badges; the modules that keep messages, to-dos and invites add to them with server.counter.
        s.route("/user/count/v1", c -> {
            long uid = c.uid();
            JSONObject data = new JSONObject();
            for (String key : new String[]{"appCount", "msgCount", "contactCount"}) {
                data.put(key, s.count(key, uid));
            }
            return data;
        });

        // The device report: one "device" document per user, replaced on each report.
        s.route("/user/stateUpdate/v1", c -> {
            long uid = c.uid();
            JSONObject device = c.store.first("device", d -> d.getLongValue("userId") == uid);
            if (device == null) {
                device = c.store.add("device", "deviceId", new JSONObject());
            }
            device.putAll(c.json);
            device.put("userId", uid);
            device.put("updateTime", System.currentTimeMillis());
            return null;
        });

        s.route("/user/suggest/add/v1", c -> {
            JSONObject suggest = c.json.clone();
            suggest.put("userId", c.uid());
            c.store.add("suggest", "suggestId", suggest);
            StandInServer.log("suggestion from " + suggest.getLongValue("userId") + ": " + c.json.toJSONString());
            return null;
        });
    }
}
