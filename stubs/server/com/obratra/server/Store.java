// Part of the stand-in for obratra-server: its database, an in-memory JSON document store.
package com.obratra.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Documents by family ("user", "project", ...), each family a map from a long id to a JSONObject,
 * kept in the order added. Ids are unique across families.
 */
public class Store {
    private final Map<String, Map<Long, JSONObject>> families = new HashMap<>();
    private long seq = 1000;

    public synchronized long nextId() {
        return ++seq;
    }

    private Map<Long, JSONObject> family(String name) {
        return families.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Stores the document under a new id, put in it as idKey, and stamps createTime. */
    public synchronized JSONObject add(String family, String idKey, JSONObject doc) {
        long id = nextId();
        doc.put(idKey, id);
        doc.putIfAbsent("createTime", System.currentTimeMillis());
        family(family).put(id, doc);
        return doc;
    }

    public synchronized JSONObject get(String family, long id) {
        return family(family).get(id);
    }

    public synchronized JSONObject remove(String family, long id) {
        return family(family).remove(id);
    }

    /** The documents that match, oldest first. */
    public synchronized List<JSONObject> find(String family, Predicate<JSONObject> filter) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject doc : family(family).values()) {
            if (filter.test(doc)) {
                found.add(doc);
            }
        }
        return found;
    }

    public synchronized JSONObject first(String family, Predicate<JSONObject> filter) {
        List<JSONObject> found = find(family, filter);
        return found.isEmpty() ? null : found.get(0);
    }
}
