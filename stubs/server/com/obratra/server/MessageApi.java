// Part of the stand-in for obratra-server: chat messages, blog messages and the conversations built from them.
package com.obratra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A message is a "message" document {msgId, type, from (sender id), to (user id) or groupId,
 * createTime, sessionType, mass (one of a send to several), + the fields of its type (text, card,
 * url, ...)}. A blog message is a "blogMessage" document the server is given {appId, blogId (a "blog"
 * {blogId, name}), userId (its reader), title, bannerUrl, contentUrl, createTime}. Conversations are
 * built from them, one per peer, group, blog, and one for the viewer's mass sends ("msgGroup"); the
 * viewer's own state of one is a "conversation" document {userId, type, targetId, readId, clearId,
 * top}: items up to readId are read, up to clearId cleared.
 */
public class MessageApi implements StandInServer.Module {

    /** What the conversation list shows of a message, by type; other types show their text. */
    private static final Map<String, String> Summary = Map.of("user_card", "[名片]", "img", "[图片]", "media", "[视频]",
            "audio", "[语音]", "file", "[文件]", "location", "[位置]", "project_card", "[项目名片]", "company_card", "[公司名片]");

    /** The plain send routes: path, message type, then the request keys kept; "fileId:url" keeps the fileId's URL as url. */
    private static final String[][] Sends = {
            {"/message/sendText/v1", "text", "text"},
            {"/message/sendImg/v1", "img", "width", "height", "imgAudioId", "imgAudioTime", "fileId:url", "fileId:smallUrl", "imgAudioId:imgAudioUrl"},
            {"/message/sendMedia/v1", "media", "previewWidth", "previewHeight", "fileId:url", "previewId:previewUrl"},
            {"/message/sendAudio/v1", "audio", "time", "fileId:url"},
            {"/message/sendFile/v1", "file", "fileName", "fileId:url"},
            {"/message/sendLocation/v1", "location", "latitude", "longitude", "location", "title"},
    };

    @Override
    public void register(StandInServer s) {
        s.counter("msgCount", uid -> {
            int n = 0;
            for (JSONObject row : conversations(s.store, uid)) {
                n += "app".equals(row.getString("type")) ? 0 : row.getIntValue("count");
            }
            return n;
        });

        for (String[] send : Sends) {
            s.route(send[0], c -> {
                JSONObject fields = new JSONObject();
                for (int i = 2; i < send.length; i++) {
                    String[] key = send[i].split(":");
                    fields.put(key[key.length - 1], key.length > 1 ? c.url(c.json.getString(key[0])) : c.json.get(key[0]));
                }
                return send(c, send[1], fields, true);
            });
        }

        s.route("/message/sendUserCard/v1", c -> {
            JSONObject person = c.person(c.id("cardId"));
            if (person == null) {
                throw Fail.invalid();
            }
            JSONObject card = new JSONObject();
            for (String key : new String[]{"userId", "nickName", "smallHeadUrl", "mobile"}) {
                card.put(key, person.get(key));
            }
            return send(c, "user_card", Call.wrap("card", card));
        });

        // A project's or company's card: the org of cardId.
        for (String[] route : new String[][]{{"/message/sendProjectCard/v1", "project"}, {"/message/sendCompanyCard/v1", "company"}}) {
            String org = route[1];
            s.route(route[0], c -> {
                JSONObject doc = c.store.get(org, c.id("cardId"));
                if (doc == null) {
                    throw Fail.invalid();
                }
                JSONObject card = Call.wrap(org + "Id", doc.getLongValue(org + "Id"));
                card.put("name", doc.getString("name"));
                card.put("type", doc.getString("type"));
                card.put("smallLogoUrl", c.url(doc.getString("logo")));
                return send(c, org + "_card", Call.wrap(org + "Card", card));
            });
        }

        // Sends a message the caller can see again, as the caller's, to new targets.
        s.route("/message/forward/v1", c -> {
            JSONObject message = visible(c, c.id("msgId"));
            JSONObject fields = message.clone();
            for (String key : new String[]{"msgId", "type", "from", "to", "groupId", "createTime", "sessionType", "mass"}) {
                fields.remove(key);
            }
            return send(c, message.getString("type"), fields);
        });

        // The sender recalls a message within 2 minutes: it is removed, and its receivers get an undo.
        s.route("/message/undo/v1", c -> {
            long uid = c.uid();
            JSONObject message = c.store.get("message", c.id("msgId"));
            if (message == null || message.getLongValue("from") != uid) {
                throw Fail.denied();
            }
            if (System.currentTimeMillis() - message.getLongValue("createTime") > 120 * 1000) {
                throw Fail.business("超过2分钟的消息不能撤回");
            }
            c.store.remove("message", message.getLongValue("msgId"));
            JSONObject undo = Call.wrap("msgId", message.getLongValue("msgId"));
            undo.put("type", "undo");
            undo.put("from", uid);
            undo.put("createTime", System.currentTimeMillis());
            if (message.containsKey("groupId")) {
                undo.put("groupId", message.getLongValue("groupId"));
            }
            for (long receiver : receivers(c, message)) {
                c.push(receiver, "/push/user/message", Call.wrap("msg", view(c, undo, receiver)));
            }
            return null;
        });

        s.route("/user/message/list/v1", c -> {
            List<JSONObject> list = conversations(c.store, c.uid());
            for (JSONObject row : list) {
                JSONObject person = "user".equals(row.getString("type")) ? c.person(row.getLongValue("targetId")) : null;
                row.put("smallHeadUrl", person == null ? null : person.getString("smallHeadUrl"));
            }
            return Call.wrap("list", list);
        });

        s.route("/user/message/read/v1", c -> {
            state(c).put("readId", c.store.nextId());
            return null;
        });

        // Deleting a conversation and clearing its history both hide what it holds so far.
        for (String path : new String[]{"/user/message/delete/v1", "/user/message/clear/v1"}) {
            s.route(path, c -> {
                JSONObject state = state(c);
                long last = c.store.nextId();
                state.put("clearId", last);
                state.put("readId", last);
                return null;
            });
        }

        s.route("/user/message/config/update/v1", c -> {
            state(c).put("top", c.json.getBooleanValue("top"));
            return null;
        });

        // One blog's messages to the caller, newest first; listing them reads them.
        s.route("/blog/message/list/v1", c -> {
            long uid = c.uid();
            long blogId = c.json.getLongValue("blogId");
            JSONObject state = conversation(c.store, uid, "blog", blogId);
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject b : c.store.find("blogMessage", b -> b.getLongValue("userId") == uid && b.getLongValue("blogId") == blogId
                    && b.getLongValue("appId") > state.getLongValue("clearId"))) {
                JSONObject item = b.clone();
                item.put("bannerUrl", c.url(b.getString("bannerUrl")));
                list.add(0, item);
            }
            state.put("readId", c.store.nextId());
            return c.page(new JSONObject(), "list", list);
        });

        // Deletes the caller's messages of appIdArray, or all of blogId's, or all of them.
        s.route("/app/message/delete/v1", c -> {
            long uid = c.uid();
            Long blogId = c.json.getLong("blogId");
            List<Long> ids = c.json.containsKey("appIdArray") ? c.json.getJSONArray("appIdArray").toJavaList(Long.class) : null;
            for (JSONObject b : c.store.find("blogMessage", b -> b.getLongValue("userId") == uid && (ids != null ? ids.contains(b.getLongValue("appId"))
                    : blogId == null || blogId == b.getLongValue("blogId")))) {
                c.store.remove("blogMessage", b.getLongValue("appId"));
            }
            return null;
        });
    }

    /** The caller's state of the conversation of the request's type and targetId. */
    private static JSONObject state(Call c) {
        String type = c.json.getString("type");
        if (type == null) {
            throw Fail.invalid();
        }
        return conversation(c.store, c.uid(), type, c.json.getLongValue("targetId"));
    }

    /** A message the caller sent or received; else business error. */
    private static JSONObject visible(Call c, long msgId) {
        JSONObject message = c.store.get("message", msgId);
        long uid = c.uid();
        if (message == null || message.getLongValue("from") != uid && !receivers(c, message).contains(uid)) {
            throw Fail.business("消息已撤回");
        }
        return message;
    }

    /** Who gets a message besides its sender: the peer, or the group's other members. */
    private static List<Long> receivers(Call c, JSONObject message) {
        List<Long> ids = new ArrayList<>();
        long from = message.getLongValue("from");
        if (message.containsKey("groupId")) {
            JSONObject group = GroupApi.group(c.store, message.getLongValue("groupId"));
            for (Object m : group == null ? new JSONArray() : group.getJSONArray("members")) {
                ids.add(((JSONObject) m).getLongValue("userId"));
            }
        } else {
            ids.add(message.getLongValue("to"));
        }
        ids.remove(from);
        return ids;
    }

    /**
     * Sends a message of the type, with its fields, to each of the request's toArray [{toId, group}]:
     * to a friend (or oneself) or a group the sender is in; stored and pushed to its receivers.
     * Answers msgArray in target order, each with its sendState and to or groupInfo. Forwards and
     * cards go this way; none of them is a mass send.
     */
    public static JSONObject send(Call c, String type, JSONObject fields) {
        return send(c, type, fields, false);
    }

    /** As send, for a plain send route (plain): one to more than one target is a mass send, as the mass-send screen makes. */
    private static JSONObject send(Call c, String type, JSONObject fields, boolean plain) {
        long uid = c.uid();
        JSONArray toArray = c.json.getJSONArray("toArray");
        if (toArray == null || toArray.isEmpty()) {
            throw Fail.business("请选择发送对象");
        }
        JSONArray msgArray = new JSONArray();
        for (int i = 0; i < toArray.size(); i++) {
            JSONObject to = toArray.getJSONObject(i);
            long toId = to.getLongValue("toId");
            boolean group = to.getBooleanValue("group");
            JSONObject person = group ? null : c.person(toId);
            JSONObject entry = new JSONObject();
            if (group && (GroupApi.group(c.store, toId) == null || GroupApi.member(GroupApi.group(c.store, toId), uid) == null)) {
                entry.put("sendState", "not_your_group");
                entry.put("groupInfo", Call.wrap("groupId", toId));
            } else if (!group && (person == null || toId != uid && FriendApi.friend(c.store, uid, toId) == null)) {
                entry.put("sendState", "not_your_friend");
                entry.put("to", person);
            } else {
                JSONObject message = fields.clone();
                message.put("type", type);
                message.put("from", uid);
                message.put(group ? "groupId" : "to", toId);
                message.put("sessionType", "mobile");
                message.put("mass", plain && toArray.size() > 1);
                c.store.add("message", "msgId", message);
                for (long receiver : receivers(c, message)) {
                    c.push(receiver, "/push/user/message", Call.wrap("msg", view(c, message, receiver)));
                }
                entry = view(c, message, uid);
                entry.put("sendState", "ok");
                if (!group) {
                    entry.put("to", person);
                }
            }
            msgArray.add(entry);
        }
        return Call.wrap("msgArray", msgArray);
    }

    /**
     * A message as a viewer gets it: the sender as {userId, nickName, smallHeadUrl}, a group's
     * groupInfo and whether it mentions the viewer (remind), the viewer's unread count.
     */
    public static JSONObject view(Call c, JSONObject message, long viewer) {
        JSONObject msg = message.clone();
        msg.put("from", c.person(message.getLongValue("from")));
        msg.remove("to");
        msg.remove("mass");
        JSONObject group = msg.containsKey("groupId") ? GroupApi.group(c.store, (Long) msg.remove("groupId")) : null;
        if (group != null) {
            msg.put("groupInfo", GroupApi.info(c, group));
        }
        String text = message.getString("text");
        msg.put("remind", group != null && text != null && text.contains("@" + GroupApi.remindName(c.store, group, viewer)));
        msg.put("count", c.server.count("msgCount", viewer));
        return msg;
    }

    /** The viewer's state of a conversation, made on first use. */
    public static JSONObject conversation(Store store, long uid, String type, long targetId) {
        JSONObject conversation = store.first("conversation", v -> v.getLongValue("userId") == uid
                && v.getString("type").equals(type) && v.getLongValue("targetId") == targetId);
        if (conversation == null) {
            conversation = new JSONObject();
            conversation.put("userId", uid);
            conversation.put("type", type);
            conversation.put("targetId", targetId);
            store.add("conversation", "conversationId", conversation);
        }
        return conversation;
    }

    /**
     * The viewer's conversations, latest first (pinned ones before): {type, targetId, targetName,
     * targetType (a group's), text, lastUpdateTime, count, top, notify}.
     */
    static List<JSONObject> conversations(Store store, long uid) {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject m : store.find("message", m -> true)) {
            long from = m.getLongValue("from");
            long id = m.getLongValue("msgId");
            String text = Summary.getOrDefault(m.getString("type"), m.getString("text"));
            JSONObject group = m.containsKey("groupId") ? GroupApi.group(store, m.getLongValue("groupId")) : null;
            if (group != null && GroupApi.member(group, uid) != null) {
                add(store, rows, uid, "group", group.getLongValue("groupId"), m, from != uid, text);
            } else if (!m.containsKey("groupId") && (from == uid || m.getLongValue("to") == uid)) {
                add(store, rows, uid, "user", from == uid ? m.getLongValue("to") : from, m, from != uid, text);
            }
            if (from == uid && m.getBooleanValue("mass")) {
                add(store, rows, uid, "msgGroup", 0, m, false, text);
            }
        }
        for (JSONObject b : store.find("blogMessage", b -> b.getLongValue("userId") == uid)) {
            add(store, rows, uid, "blog", b.getLongValue("blogId"), b, true, b.getString("title"));
        }
        // An org's to-dos make its "app" row: each change of one as a message, its count the to-dos unread.
        for (JSONObject t : store.find("todo", t -> t.getLongValue("userId") == uid)) {
            JSONObject change = Call.wrap("msgId", t.getLongValue("changeId"));
            change.put("createTime", t.getLongValue("updateTime"));
            add(store, rows, uid, "app", t.getLongValue("orgId"), change, false, t.getString("text"));
            JSONObject row = rows.get("app" + t.getLongValue("orgId"));
            if (row != null && Records.unread(store.get(t.getString("appName"), t.getLongValue("appId")), uid)) {
                row.put("count", row.getIntValue("count") + 1);
            }
        }
        List<JSONObject> list = new ArrayList<>(rows.values());
        for (JSONObject row : list) {
            long target = row.getLongValue("targetId");
            switch (row.getString("type")) {
                case "user": {
                    JSONObject friend = FriendApi.friend(store, uid, target);
                    row.put("targetName", FriendApi.name(store, uid, target));
                    row.put("notify", friend == null || friend.getBooleanValue("notify"));
                    break;
                }
                case "group": {
                    JSONObject group = GroupApi.group(store, target);
                    row.put("targetName", group.getString("groupName"));
                    row.put("targetType", group.getString("type"));
                    row.put("notify", GroupApi.member(group, uid).getBooleanValue("notify"));
                    break;
                }
                case "app":
                    row.put("targetName", store.get(store.first("todo", t -> t.getLongValue("orgId") == target).getString("orgType"), target).getString("name"));
                    row.put("notify", true);
                    break;
                case "blog":
                    row.put("targetName", store.get("blog", target).getString("name"));
                    row.put("notify", true);
                    break;
                default:
                    row.put("targetName", "群发消息");
                    row.put("notify", true);
            }
        }
        list.sort(Comparator.comparing((JSONObject r) -> !r.getBooleanValue("top")).thenComparing(r -> -r.getLongValue("lastId")));
        list.forEach(r -> r.remove("lastId"));
        return list;
    }

    /** Adds an item (a message, or a blog message by its appId) to its conversation's row unless cleared. */
    private static void add(Store store, Map<String, JSONObject> rows, long uid, String type, long target, JSONObject item, boolean fromOther, String text) {
        JSONObject state = conversation(store, uid, type, target);
        long id = item.containsKey("msgId") ? item.getLongValue("msgId") : item.getLongValue("appId");
        if (id <= state.getLongValue("clearId")) {
            return;
        }
        JSONObject row = rows.computeIfAbsent(type + target, k -> new JSONObject());
        row.put("type", type);
        row.put("targetId", target);
        row.put("text", text);
        row.put("lastUpdateTime", item.getLongValue("createTime"));
        row.put("lastId", id);
        row.put("count", row.getIntValue("count") + (fromOther && id > state.getLongValue("readId") ? 1 : 0));
        row.put("top", state.getBooleanValue("top"));
    }
}
