// Part of the stand-in for obratra-server: the feeds, industry news and the project show (videos and contest entries).
package com.obratra.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * News: families "newsAccount" (accountId, name, logoId) and "news" (newsId, accountId, category, title,
 * readNum, infoUrl), seeded from news.json and added to through the store (tests do); "newsSubscription"
 * {userId, accountId} holds who reads which account, as the news web pages set it. Show: family "show" (showId, type "video" or "entry",
 * userId, title, the file ids, readNum) and "showVote" {showId, userId}, one vote a user.
 */
public class FeedApi implements StandInServer.Module {
    private final JSONArray newsCategories = new JSONArray();

    @Override
    public void register(StandInServer s) {
        JSONObject seed = JSON.parseObject(read("news.json"));
        for (Object name : seed.getJSONArray("categoryArray")) {
            newsCategories.add(Call.wrap("name", name));
        }
        for (Object a : seed.getJSONArray("accountArray")) {
            JSONObject account = (JSONObject) a;
            JSONArray newsArray = (JSONArray) account.remove("newsArray");
            long accountId = s.store.add("newsAccount", "accountId", account).getLongValue("accountId");
            for (Object n : newsArray) {
                ((JSONObject) n).put("accountId", accountId);
                s.store.add("news", "newsId", (JSONObject) n);
            }
        }

        s.route("/news/category/v1", c -> Call.wrap("categoryArray", newsCategories));

        s.route("/news/list/v1", c -> {
            String category = c.json.getString("category");
            return c.page(new JSONObject(), "newsArray", news(c, n -> Objects.equals(n.getString("category"), category)));
        });

        // The accounts the user reads, and their news.
        s.route("/news/subscribe/v1", c -> {
            long uid = c.uid();
            Set<Long> ids = c.store.find("newsSubscription", d -> d.getLongValue("userId") == uid).stream()
                    .map(d -> d.getLong("accountId")).collect(Collectors.toSet());
            JSONArray accounts = new JSONArray();
            for (JSONObject account : c.store.find("newsAccount", a -> ids.contains(a.getLong("accountId")))) {
                JSONObject item = account.clone();
                item.put("logoUrl", c.url(account.getString("logoId")));
                accounts.add(item);
            }
            JSONObject data = Call.wrap("accountArray", accounts);
            return c.page(data, "newsArray", news(c, n -> ids.contains(n.getLong("accountId"))));
        });

        // "推荐" ranks the videos by votes, any other category is newest first.
        s.route("/act/show/category/v1", c -> Call.wrap("categoryArray",
                new JSONArray(List.of(Call.wrap("name", "推荐"), Call.wrap("name", "最新")))));

        s.route("/act/show/list/v2", c -> feed(c, "video", "推荐".equals(c.json.getString("category"))));

        s.route("/act/show/list/v1", c -> feed(c, "entry", false));

        s.route("/act/show/add/v2", c -> {
            JSONObject show = new JSONObject();
            for (String key : new String[]{"title", "fileId", "previewId", "previewWidth", "previewHeight"}) {
                show.put(key, c.json.get(key));
            }
            return addShow(c, "video", show);
        });

        s.route("/act/show/add/v1", c -> {
            JSONObject show = new JSONObject();
            for (String key : new String[]{"title", "coverId", "contentArray"}) {
                show.put(key, c.json.get(key));
            }
            return addShow(c, "entry", show);
        });

        s.route("/act/show/vote/v2", c -> {
            long uid = c.uid();
            long showId = show(c).getLongValue("showId");
            if (voted(c, showId, uid)) {
                throw Fail.business("你已经投过票了");
            }
            JSONObject vote = new JSONObject();
            vote.put("showId", showId);
            vote.put("userId", uid);
            c.store.add("showVote", "voteId", vote);
            return Call.wrap("likeNum", likes(c, showId));
        });

        s.route("/act/show/read/v1", c -> {
            JSONObject show = show(c);
            show.put("readNum", show.getIntValue("readNum") + 1);
            return null;
        });
    }

    /** The news that match, newest first, each with its account's name. */
    private static List<JSONObject> news(Call c, Predicate<JSONObject> filter) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject n : c.store.find("news", filter)) {
            JSONObject item = n.clone();
            item.put("accountName", c.store.get("newsAccount", n.getLongValue("accountId")).getString("name"));
            found.add(0, item);
        }
        return found;
    }

    private static JSONObject addShow(Call c, String type, JSONObject show) {
        show.put("userId", c.uid());
        if (show.getString("title") == null || show.getString("title").trim().isEmpty()) {
            throw Fail.invalid();
        }
        show.put("type", type);
        show.put("readNum", 0);
        return Call.wrap("showId", c.store.add("show", "showId", show).getLongValue("showId"));
    }

    private static JSONObject show(Call c) {
        JSONObject show = c.store.get("show", c.id("showId"));
        if (show == null) {
            throw Fail.invalid();
        }
        return show;
    }

    private static int likes(Call c, long showId) {
        return c.store.find("showVote", v -> v.getLongValue("showId") == showId).size();
    }

    private static boolean voted(Call c, long showId, long uid) {
        return c.store.first("showVote", v -> v.getLongValue("showId") == showId && v.getLongValue("userId") == uid) != null;
    }

    /**
     * One page of the shows of a type, newest first or by votes, with their files as URLs, the owner,
     * likeNum and canVote for the viewer; userArray holds the first five owners in that order, each with
     * their first show.
     */
    private static JSONObject feed(Call c, String type, boolean byVotes) {
        long uid = c.uid();
        List<JSONObject> shows = new ArrayList<>();
        for (JSONObject show : c.store.find("show", d -> type.equals(d.getString("type")))) {
            long showId = show.getLongValue("showId");
            JSONObject item = show.clone();
            item.put("url", c.url(show.getString("fileId")));
            item.put("previewUrl", c.url(show.getString("previewId")));
            item.put("coverUrl", c.url(show.getString("coverId")));
            JSONArray content = new JSONArray();
            for (Object part : show.containsKey("contentArray") ? show.getJSONArray("contentArray") : List.of()) {
                JSONObject p = ((JSONObject) part).clone();
                p.put("url", c.url(p.getString("fileId")));
                p.put("previewUrl", c.url(p.getString("previewId")));
                content.add(p);
            }
            item.put("contentArray", content);
            item.put("owner", c.person(show.getLongValue("userId")));
            item.put("likeNum", likes(c, showId));
            item.put("canVote", !voted(c, showId, uid));
            shows.add(0, item);
        }
        if (byVotes) {
            shows.sort(Comparator.comparingInt((JSONObject d) -> d.getIntValue("likeNum")).reversed());
        }
        JSONArray users = new JSONArray();
        List<Long> seen = new ArrayList<>();
        for (JSONObject show : shows) {
            JSONObject owner = show.getJSONObject("owner");
            if (users.size() < 5 && !seen.contains(owner.getLong("userId"))) {
                seen.add(owner.getLong("userId"));
                JSONObject user = owner.clone();
                user.put("showId", show.get("showId"));
                users.add(user);
            }
        }
        return c.page(Call.wrap("userArray", users), "showArray", shows);
    }

    private static String read(String name) {
        try (InputStream in = FeedApi.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
