// Part of the stand-in for obratra-server: group chats and their members.
package com.obratra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A group chat is a "group" document {groupId, groupName, type ("chat", or "project"|"company" for an
 * org's group with its orgId), ownerId, members [{userId, nickName, notify}]}: nickName is the
 * member's name in the group (empty for the user's own), notify the member's own setting. The
 * owner leaving dissolves the group.
 */
public class GroupApi implements StandInServer.Module {

    /** Stores a group of the owner and the users, the owner first. */
    public static JSONObject create(Store store, long ownerId, String groupName, String type, List<Long> userIds) {
        JSONObject group = new JSONObject();
        group.put("groupName", groupName);
        group.put("type", type);
        group.put("ownerId", ownerId);
        group.put("members", new JSONArray());
        addMember(group, ownerId);
        userIds.forEach(uid -> addMember(group, uid));
        return store.add("group", "groupId", group);
    }

    public static JSONObject group(Store store, long groupId) {
        return store.get("group", groupId);
    }

    /** The user's member entry of the group, null when not a member. */
    public static JSONObject member(JSONObject group, long uid) {
        for (Object m : group.getJSONArray("members")) {
            if (((JSONObject) m).getLongValue("userId") == uid) {
                return (JSONObject) m;
            }
        }
        return null;
    }

    static void addMember(JSONObject group, long uid) {
        if (member(group, uid) == null) {
            JSONObject member = new JSONObject();
            member.put("userId", uid);
            member.put("notify", true);
            group.getJSONArray("members").add(member);
        }
    }

    /** The name a member goes by in the group (the one @ mentions use): the group nickname, else the nickname. */
    public static String remindName(Store store, JSONObject group, long uid) {
        JSONObject member = member(group, uid);
        String nickName = member == null ? null : member.getString("nickName");
        return nickName != null && !nickName.isEmpty() ? nickName : store.get("user", uid).getString("nickName");
    }

    /** The group as messages carry it: {groupId, groupName, smallLogoUrl}; an org's group shows the org's logo. */
    public static JSONObject info(Call c, JSONObject group) {
        JSONObject info = Call.wrap("groupId", group.getLongValue("groupId"));
        info.put("groupName", group.getString("groupName"));
        JSONObject org = group.containsKey("orgId") ? c.store.get(group.getString("type"), group.getLongValue("orgId")) : null;
        info.put("smallLogoUrl", c.url(org == null ? group.getString("logoFileId") : org.getString("logo")));
        return info;
    }

    /** The group of the request's groupId, of which the caller is a member; else denied. */
    private static JSONObject mine(Call c) {
        JSONObject group = group(c.store, c.id("groupId"));
        if (group == null || member(group, c.uid()) == null) {
            throw Fail.denied();
        }
        return group;
    }

    /** The group's members as people lists show them, with remindName and its index letter. */
    private static List<JSONObject> people(Call c, JSONObject group) {
        List<JSONObject> list = new ArrayList<>();
        for (Object m : group.getJSONArray("members")) {
            long uid = ((JSONObject) m).getLongValue("userId");
            JSONObject person = c.person(uid);
            person.put("remindName", remindName(c.store, group, uid));
            person.put("letter", People.letter(person.getString("remindName")));
            list.add(person);
        }
        return list;
    }

    private static List<Long> ids(Call c, String key) {
        JSONArray array = c.json.getJSONArray(key);
        if (array == null || array.isEmpty()) {
            throw Fail.invalid();
        }
        return array.toJavaList(Long.class);
    }

    @Override
    public void register(StandInServer s) {
        // A new group of the caller and the users chosen, named after its members.
        s.route("/group/add/v1", c -> {
            long uid = c.uid();
            List<String> names = new ArrayList<>();
            List<Long> ids = ids(c, "userIdArray");
            for (long id : ids) {
                if (c.store.get("user", id) == null) {
                    throw Fail.invalid();
                }
                names.add(FriendApi.name(c.store, uid, id));
            }
            names.add(0, c.user().getString("nickName"));
            JSONObject group = create(c.store, uid, String.join("、", names), "chat", ids);
            JSONObject object = Call.wrap("groupId", group.getLongValue("groupId"));
            object.put("name", group.getString("groupName"));
            return Call.wrap("object", object);
        });

        // The group with its members (userArray), and the caller's own settings in it; a group
        // gone answers no group, a non-member no user.
        s.route("/group/info/v1", c -> {
            JSONObject group = group(c.store, c.id("groupId"));
            JSONObject data = new JSONObject();
            if (group != null) {
                JSONObject view = info(c, group);
                view.put("name", group.getString("groupName"));
                view.put("type", group.getString("type"));
                view.put("userArray", people(c, group));
                data.put("group", view);
                JSONObject member = member(group, c.uid());
                if (member != null) {
                    JSONObject user = member.clone();
                    user.put("canDelete", group.getLongValue("ownerId") == c.uid());
                    data.put("user", user);
                }
            }
            return data;
        });

        s.route("/group/update/v1", c -> {
            String name = c.json.getString("name");
            if (name == null || name.trim().isEmpty()) {
                throw Fail.business("请输入群名");
            }
            mine(c).put("groupName", name.trim());
            return null;
        });

        // The caller's own settings in the group: notify and/or nickName.
        s.route("/group/user/update/v1", c -> {
            JSONObject member = member(mine(c), c.uid());
            for (String key : new String[]{"notify", "nickName"}) {
                if (c.json.containsKey(key)) {
                    member.put(key, c.json.get(key));
                }
            }
            return null;
        });

        s.route("/group/user/list/v1", c -> Call.wrap("list", people(c, mine(c))));

        s.route("/group/user/info/v1", c -> {
            JSONObject group = mine(c);
            long uid = c.id("userId");
            if (member(group, uid) == null) {
                return null;
            }
            JSONObject user = c.person(uid);
            user.put("remindName", remindName(c.store, group, uid));
            return Call.wrap("user", user);
        });

        s.route("/group/user/add/v1", c -> {
            JSONObject group = mine(c);
            for (long uid : ids(c, "inviteeIdArray")) {
                if (c.store.get("user", uid) == null) {
                    throw Fail.invalid();
                }
                addMember(group, uid);
            }
            return null;
        });

        // Only the owner removes members.
        s.route("/group/user/delete/v1", c -> {
            JSONObject group = mine(c);
            if (group.getLongValue("ownerId") != c.uid()) {
                throw Fail.denied();
            }
            List<Long> ids = ids(c, "userIdArray");
            group.getJSONArray("members").removeIf(m -> ids.contains(((JSONObject) m).getLongValue("userId")) && ((JSONObject) m).getLongValue("userId") != c.uid());
            return null;
        });

        // The caller's friends who are not in the group yet.
        s.route("/group/friend/list/v1", c -> {
            JSONObject group = mine(c);
            long uid = c.uid();
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject f : c.store.find("friend", f -> f.getLongValue("userId") == uid && member(group, f.getLongValue("friendId")) == null)) {
                JSONObject person = c.person(f.getLongValue("friendId"));
                person.put("remindName", FriendApi.name(c.store, uid, person.getLongValue("userId")));
                person.put("letter", People.letter(person.getString("remindName")));
                list.add(person);
            }
            return Call.wrap("list", list);
        });

        s.route("/user/group/list/v1", c -> {
            long uid = c.uid();
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject group : c.store.find("group", g -> member(g, uid) != null)) {
                JSONObject item = info(c, group);
                item.put("name", group.getString("groupName"));
                item.put("type", group.getString("type"));
                list.add(item);
            }
            return Call.wrap("list", list);
        });

        // Leaves the group; the owner leaving dissolves it.
        s.route("/user/group/delete/v1", c -> {
            JSONObject group = mine(c);
            long uid = c.uid();
            if (group.getLongValue("ownerId") == uid) {
                c.store.remove("group", group.getLongValue("groupId"));
            } else {
                group.getJSONArray("members").remove(member(group, uid));
            }
            return null;
        });
    }
}
