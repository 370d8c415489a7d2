/*
 * Builds a tree of message counters addressed by slash-separated paths and sums them for a module.
 * The static block registers counters with addCounter, which creates any missing intermediate
 * nodes. getMsgCount(module, userId) finds the node for the module path and adds up every leaf
 * counter beneath it into one total.
 */
package com.obratra.app.util;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MsgCounter {
    private interface Counter {
        int count(JSONObject opt);
    }

    /**
     * A node either holds a counter and is a leaf for summing, or has a null counter and only
     * groups child nodes by name.
     */
    static class CounterItem {
        public Counter counter;
        public Map<String, CounterItem> subCounters;
        public CounterItem(Counter counter) {
            this.counter = counter;
            this.subCounters = new HashMap<>();
        }
        public CounterItem getSubCounter(String module) {
            return subCounters.get(module);
        }
    }

    private static CounterItem RootCounter = new CounterItem(null);
    static {
        addCounter("/信息/待办事项", new Counter() {
            @Override
            public int count(JSONObject opt) {
                return 0;
            }
        });
        // Logs the tree as formatted JSON once, when the class loads.
        Log.d(MsgCounter.class.getSimpleName(), JSON.toJSONString(RootCounter, true));
    }

    /**
     * The path must start with "/", because element 0 is skipped. For "/信息/待办事项", the parts are
     * "", "信息" and "待办事项": branch "信息" is created if absent, and "待办事项" becomes its leaf. A leaf
     * with the same name replaces any existing node. The MAX_VALUE limit keeps trailing empty
     * parts, so "/a/" would register a leaf named "".
     */
    private static void addCounter(String path, Counter cnt) {
        CounterItem pcnt = RootCounter;
        String[] names = path.trim().split("/", Integer.MAX_VALUE);
        for(int i = 1; i < names.length - 1; i++) {
            if(pcnt.subCounters.get(names[i]) == null) {
                CounterItem counterItem = new CounterItem(null);
                pcnt.subCounters.put(names[i], counterItem);
                pcnt = counterItem;
            } else {
                pcnt = pcnt.getSubCounter(names[i]);
            }
        }
        String name = names[names.length - 1];
        pcnt.subCounters.put(name, new CounterItem(cnt));
    }

    /**
     * Branches recurse into every child. A node that has a counter is counted without visiting its
     * children. Totals accumulate in out["count"], which reads as 0 before the first add.
     */
    private static void getMsgCount(CounterItem counterItem, JSONObject opt, JSONObject out) {
        if(counterItem.counter == null) {
            Collection<CounterItem> sub = counterItem.subCounters.values();
            for(CounterItem citem : sub) {
                getMsgCount(citem, opt, out);
            }
        } else {
            out.put("count", out.getIntValue("count") + counterItem.counter.count(opt));
        }
    }

    private static CounterItem getCounterItem(String path) {
        CounterItem pcnt = RootCounter;
        // Without a limit, split drops trailing empty parts, so "/信息/" resolves like "/信息", and
        // "/" walks nothing and returns the root.
        String[] names = path.split("/");
        for(int i = 1; i < names.length; i++) {
            pcnt = pcnt.subCounters.get(names[i]);
        }
        return pcnt;
    }

    public static int getMsgCount(String module, long userId) {
        JSONObject opt = new JSONObject();
        opt.put("userId", userId);

        JSONObject out = new JSONObject();
        // The module path must exist in the tree, since an unknown segment makes the lookup return
        // null.
        getMsgCount(getCounterItem(module), opt, out);
        return out.getIntValue("count");
    }
}
