/*
 * Hands UI callbacks to the thread that called init, each identified by a random UUID. updateUI
 * stores the callback, its arguments and a weak reference to the context in a concurrent map, then
 * sends a message that carries only the key. The handler removes that entry and runs the callback
 * only while the context is still reachable. init must run before updateUI, because handler stays
 * null until then.
 */
package com.valretro.common.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HandlerUtil {

    private static Handler handler;

    private static Map<String, HandleBundle> handleBundles = new ConcurrentHashMap<String, HandleBundle>();

    public static void init() {
        if (handler == null) {
            Log.d(HandlerUtil.class.getName(), "HandlerUtil初始化");
            // Built without an explicit Looper, so the handler binds to the looper of the thread
            // that calls init.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Bundle bundle = msg.getData();
                    String key = bundle.getString("id");
                    // remove both fetches and drops the entry, so each callback runs at most once.
                    HandleBundle handleBundle = handleBundles.remove(key);
                    if (handleBundle != null) {
                        if (handleBundle.contextWeakReference.get() != null) {
                            handleBundle.handle.updateUI(handleBundle.objects);
                        }
                    }
                    return false;
                }
            });
        }
    }

    public static void updateUI(Context context, Handle updateUI, Object... objects) {
        String id = UUID.randomUUID().toString();
        HandleBundle handleBundle = new HandleBundle();
        handleBundle.contextWeakReference = new WeakReference<Context>(context);
        handleBundle.handle = updateUI;
        handleBundle.objects = objects;
        handleBundles.put(id, handleBundle);
        Message msg = new Message();
        Bundle bundle = msg.getData();
        bundle.putString("id", id);
        handler.sendMessage(msg);
    }

    public static void clearMessage() {
        if (handler != null) {
            // Passing null removes every pending message and callback on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private static class HandleBundle {
        private WeakReference<Context> contextWeakReference;
        private Handle handle;
        private Object[] objects;
    }

    public interface Handle {
        void updateUI(Object... objects);
    }

}
