// Part of the stand-in for obratra-server: friends, friend requests and the phone-book match.
package com.obratra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A friendship is a pair of "friend" documents, one per direction: {userId, friendId, notify,
 * comment}, where userId is the viewer and notify/comment (remark) are the viewer's own settings for
 * friendId. Both are made when a request is accepted and removed together on delete.
 * A request is an "invite" document {inviteId, userId (inviter), friendId (invitee), checkInfo,
 * added, read}; one per pair, renewed when sent again.
 */
public class FriendApi implements StandInServer.Module {

    /** The viewer's friend document for friendId, null when they are not friends. */
    public static JSONObject friend(Store store, long uid, long friendId) {
        return store.first("friend", f -> f.getLongValue("userId") == uid && f.getLongValue("friendId") == friendId);
    }

    /** The name the viewer sees for a user: the viewer's remark, else the nickname. */
    public static String name(Store store, long viewer, long uid) {
        JSONObject friend = friend(store, viewer, uid);
        String comment = friend == null ? null : friend.getString("comment");
        JSONObject user = store.get("user", uid);
        return comment != null && !comment.isEmpty() ? comment : user == null ? null : user.getString("nickName");
    }

    private static List<JSONObject> unread(Store store, long uid) {
        return store.find("invite", i -> i.getLongValue("friendId") == uid && !i.getBooleanValue("read") && !i.getBooleanValue("added"));
    }

    @Override
    public void register(StandInServer s) {
        s.counter("contactCount", uid -> unread(s.store, uid).size());

        // The user and the user's friends, each with the person's id under both userId and friendId.
        s.route("/user/friend/list/v1", c -> {
            long uid = c.uid();
            List<JSONObject> list = new ArrayList<>();
            list.add(c.person(uid));
            for (JSONObject f : c.store.find("friend", f -> f.getLongValue("userId") == uid)) {
                JSONObject person = c.person(f.getLongValue("friendId"));
                person.put("comment", f.getString("comment"));
                list.add(person);
            }
            for (JSONObject person : list) {
                person.put("friendId", person.getLongValue("userId"));
                person.put("remindName", name(c.store, uid, person.getLongValue("userId")));
                person.put("letter", People.letter(person.getString("remindName")));
            }
            list.sort(Comparator.comparing(p -> String.valueOf(p.getString("remindName"))));
            JSONObject data = Call.wrap("list", list);
            data.put("inviteCount", unread(c.store, uid).size());
            return data;
        });

        s.route("/user/friend/invite/v1", c -> {
            invite(c, c.id("friendId"));
            return null;
        });

        s.route("/user/friend/batchInvite/v1", c -> {
            JSONArray ids = c.json.getJSONArray("friendIdArray");
            if (ids == null || ids.isEmpty()) {
                throw Fail.invalid();
            }
            for (int i = 0; i < ids.size(); i++) {
                if (friend(c.store, c.uid(), ids.getLongValue(i)) == null) {
                    invite(c, ids.getLongValue(i));
                }
            }
            return null;
        });

        // Requests received, newest first; listing them marks them read.
        s.route("/user/friend/invite/list/v1", c -> {
            long uid = c.uid();
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject invite : c.store.find("invite", i -> i.getLongValue("friendId") == uid)) {
                invite.put("read", true);
                JSONObject item = c.person(invite.getLongValue("userId"));
                item.put("inviteId", invite.getLongValue("inviteId"));
                item.put("checkInfo", invite.getString("checkInfo"));
                item.put("added", invite.getBooleanValue("added"));
                list.add(0, item);
            }
            return Call.wrap("list", list);
        });

        // Accepts the request friendId sent.
        s.route("/user/friend/add/v1", c -> {
            long uid = c.uid();
            long friendId = c.id("friendId");
            JSONObject invite = c.store.first("invite", i -> i.getLongValue("userId") == friendId && i.getLongValue("friendId") == uid);
            if (invite == null) {
                throw Fail.business("好友请求已失效");
            }
            invite.put("added", true);
            for (long[] pair : new long[][]{{uid, friendId}, {friendId, uid}}) {
                if (friend(c.store, pair[0], pair[1]) == null) {
                    JSONObject f = new JSONObject();
                    f.put("userId", pair[0]);
                    f.put("friendId", pair[1]);
                    f.put("notify", true);
                    c.store.add("friend", "relationId", f);
                }
            }
            return null;
        });

        s.route("/user/friend/invite/delete/v1", c -> {
            long uid = c.uid();
            JSONObject invite = c.store.get("invite", c.id("inviteId"));
            if (invite == null || invite.getLongValue("friendId") != uid) {
                throw Fail.denied();
            }
            c.store.remove("invite", invite.getLongValue("inviteId"));
            return null;
        });

        // The viewer's own settings for a friend: notify and/or comment (the remark).
        s.route("/user/friend/update/v1", c -> {
            JSONObject friend = friend(c.store, c.uid(), c.id("friendId"));
            if (friend == null) {
                throw Fail.business("对方不是你的好友");
            }
            for (String key : new String[]{"notify", "comment"}) {
                if (c.json.containsKey(key)) {
                    friend.put(key, c.json.get(key));
                }
            }
            return null;
        });

        // Ends the friendship on both sides, with the requests between the two.
        s.route("/user/friend/delete/v1", c -> {
            long uid = c.uid();
            long friendId = c.id("friendId");
            for (String family : new String[]{"friend", "invite"}) {
                for (JSONObject doc : c.store.find(family, d -> d.getLongValue("userId") == uid && d.getLongValue("friendId") == friendId
                        || d.getLongValue("userId") == friendId && d.getLongValue("friendId") == uid)) {
                    c.store.remove(family, doc.getLongValue(family.equals("friend") ? "relationId" : "inviteId"));
                }
            }
            return null;
        });

        // Matches the phone book to the users by mobile (digits only, a leading 86 dropped).
        s.route("/user/friend/checkContact/v1", c -> {
            long uid = c.uid();
            JSONArray contacts = c.json.getJSONArray("contactArray");
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; contacts != null && i < contacts.size(); i++) {
                JSONObject item = contacts.getJSONObject(i).clone();
                String mobile = String.valueOf(item.get("mobile")).replaceAll("\\D", "").replaceFirst("^86(?=\\d{11}$)", "");
                JSONObject user = c.store.first("user", u -> mobile.equals(u.getString("mobile")));
                if (user != null && user.getLongValue("userId") != uid) {
                    item.putAll(c.person(user.getLongValue("userId")));
                    item.put("friend", friend(c.store, uid, user.getLongValue("userId")) != null);
                }
                item.put("exist", user != null && user.getLongValue("userId") != uid);
                item.put("letter", People.letter(item.getString("contactName")));
                list.add(item);
            }
            return Call.wrap("list", list);
        });
    }

    /** Sends (or renews) the viewer's request to friendId and tells friendId by push. */
    private static void invite(Call c, long friendId) {
        JSONObject user = c.user();
        long uid = user.getLongValue("userId");
        if (friendId == uid || c.store.get("user", friendId) == null) {
            throw Fail.invalid();
        }
        if (friend(c.store, uid, friendId) != null) {
            throw Fail.business("对方已经是你的好友");
        }
        JSONObject invite = c.store.first("invite", i -> i.getLongValue("userId") == uid && i.getLongValue("friendId") == friendId);
        if (invite != null) {
            c.store.remove("invite", invite.getLongValue("inviteId"));
        }
        invite = new JSONObject();
        invite.put("userId", uid);
        invite.put("friendId", friendId);
        invite.put("checkInfo", c.json.getString("checkInfo"));
        invite.put("added", false);
        c.store.add("invite", "inviteId", invite);
        JSONObject msg = new JSONObject();
        msg.put("inviterName", user.getString("nickName"));
        msg.put("checkInfo", invite.getString("checkInfo"));
        c.push(friendId, "/push/user/friend/invite", Call.wrap("msg", msg));
    }
}
