// Part of the stand-in for obratra-server: chat messages and the conversations built from them.
package com.obratra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A message is a "message" document {msgId, type, from (sender id), to (user id), createTime,
 * sessionType, + the fields of its type (text, card, url, ...)}. Conversations are built from the
 * messages, one per peer; the viewer's own state of one is a "conversation" document {userId, type,
 * targetId, readId, clearId, top}: messages up to readId are read, up to clearId cleared.
 */
public class MessageApi implements StandInServer.Module {

    /** What the conversation list shows of a message, by type; other types show their text. */
    private static final Map<String, String> Summary = Map.of("user_card", "[名片]");

    @Override
    public void register(StandInServer s) {
        s.counter("msgCount", uid -> {
            int n = 0;
            for (JSONObject row : conversations(s.store, uid)) {
                n += row.getIntValue("count");
            }
            return n;
        });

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

        s.route("/user/message/list/v1", c -> {
            List<JSONObject> list = conversations(c.store, c.uid());
            for (JSONObject row : list) {
                JSONObject person = c.person(row.getLongValue("targetId"));
                row.put("smallHeadUrl", person == null ? null : person.getString("smallHeadUrl"));
            }
            return Call.wrap("list", list);
        });

        s.route("/user/message/clear/v1", c -> {
            JSONObject conversation = conversation(c.store, c.uid(), c.json.getString("type"), c.id("targetId"));
            long last = c.store.nextId();
            conversation.put("clearId", last);
            conversation.put("readId", last);
            return null;
        });
    }

    /**
     * Sends a message of the type, with its fields, to each of the request's toArray [{toId, group}]:
     * stored and pushed to a friend (or oneself); answers msgArray in target order, each with its
     * sendState and to.
     */
    public static JSONObject send(Call c, String type, JSONObject fields) {
        long uid = c.uid();
        JSONArray toArray = c.json.getJSONArray("toArray");
        if (toArray == null || toArray.isEmpty()) {
            throw Fail.business("请选择发送对象");
        }
        JSONArray msgArray = new JSONArray();
        for (int i = 0; i < toArray.size(); i++) {
            JSONObject to = toArray.getJSONObject(i);
            long toId = to.getLongValue("toId");
            JSONObject entry = new JSONObject();
            JSONObject person = c.person(toId);
            if (to.getBooleanValue("group")) {
                // Groups come with the group module.
                entry.put("sendState", "not_your_group");
                entry.put("groupInfo", Call.wrap("groupId", toId));
            } else if (person == null || toId != uid && FriendApi.friend(c.store, uid, toId) == null) {
                entry.put("sendState", "not_your_friend");
                entry.put("to", person);
            } else {
                JSONObject message = fields.clone();
                message.put("type", type);
                message.put("from", uid);
                message.put("to", toId);
                message.put("sessionType", "mobile");
                c.store.add("message", "msgId", message);
                if (toId != uid) {
                    c.push(toId, "/push/user/message", Call.wrap("msg", view(c, message, toId)));
                }
                entry = view(c, message, uid);
                entry.put("sendState", "ok");
                entry.put("to", person);
            }
            msgArray.add(entry);
        }
        return Call.wrap("msgArray", msgArray);
    }

    /** A message as a viewer gets it: the sender as {userId, nickName, smallHeadUrl}, the viewer's unread count. */
    public static JSONObject view(Call c, JSONObject message, long viewer) {
        JSONObject msg = message.clone();
        JSONObject from = c.person(message.getLongValue("from"));
        msg.put("from", from);
        msg.remove("to");
        msg.put("remind", false);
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
     * The viewer's conversations with people, latest first (pinned ones before): {type, targetId,
     * targetName, text, lastUpdateTime, count, top, notify}.
     */
    static List<JSONObject> conversations(Store store, long uid) {
        Map<Long, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject m : store.find("message", m -> m.containsKey("to") && (m.getLongValue("from") == uid || m.getLongValue("to") == uid))) {
            long peer = m.getLongValue("from") == uid ? m.getLongValue("to") : m.getLongValue("from");
            JSONObject state = conversation(store, uid, "user", peer);
            if (m.getLongValue("msgId") <= state.getLongValue("clearId")) {
                continue;
            }
            JSONObject row = rows.computeIfAbsent(peer, k -> new JSONObject());
            boolean unread = m.getLongValue("from") != uid && m.getLongValue("msgId") > state.getLongValue("readId");
            JSONObject friend = FriendApi.friend(store, uid, peer);
            row.put("type", "user");
            row.put("targetId", peer);
            row.put("targetName", FriendApi.name(store, uid, peer));
            row.put("text", Summary.getOrDefault(m.getString("type"), m.getString("text")));
            row.put("lastUpdateTime", m.getLongValue("createTime"));
            row.put("lastId", m.getLongValue("msgId"));
            row.put("count", row.getIntValue("count") + (unread ? 1 : 0));
            row.put("top", state.getBooleanValue("top"));
            row.put("notify", friend == null || friend.getBooleanValue("notify"));
        }
        List<JSONObject> list = new ArrayList<>(rows.values());
        list.sort(Comparator.comparing((JSONObject r) -> !r.getBooleanValue("top")).thenComparing(r -> -r.getLongValue("lastId")));
        list.forEach(r -> r.remove("lastId"));
        return list;
    }
}
