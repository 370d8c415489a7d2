/*
 * Binds a view tree to one JSON model. Construction walks the tree once, hands each JuicerView
 * this model, and indexes the views by the data key in their jbind, jvisible and jenable settings.
 * putAll renders the whole tree from a new model. Single-key writes update the model, refresh only
 * the views indexed under that exact key, and then tell the listener. Updates from other threads
 * are posted to the root view so that view changes happen on the main thread.
 */
package com.valretro.juicer.core;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewModel implements View.OnClickListener {

    private View root;
    private JSONObject viewdata;
    private ViewModelListener mvl;

    /**
     * These maps are built once in init, so views added to the tree later are rendered by putAll
     * but are not indexed here.
     */
    private Map<String, List<JuicerView>> jbindReference = new HashMap<>();
    private Map<String, List<JuicerView>> jvisibleReference = new HashMap<>();
    private Map<String, List<JuicerView>> jenableReference = new HashMap<>();

    public ViewModel(View view) {
        init(view);
    }

    public ViewModel(Activity activity) {
        this(activity.getWindow().getDecorView());
    }

    public ViewModel(Context context, int resId) {
        this(LayoutInflater.from(context).inflate(resId, null));
    }

    public ViewModel(Context context, int resId, JSONObject viewdata) {
        this(LayoutInflater.from(context).inflate(resId, null));
        // init runs first and indexes the views; putAll then swaps in this model and renders it.
        putAll(viewdata);
    }

    public ViewModel(View view, JSONObject viewdata) {
        this(view);
        putAll(viewdata);
    }

    public ViewModel(Activity activity, JSONObject viewdata) {
        this(activity.getWindow().getDecorView().getRootView());
        putAll(viewdata);
    }

    private void init(View view) {
        root = view;
        viewdata = new JSONObject();
        // GONE views are included so that views hidden by jvisible can be shown again later.
        List<JuicerView> jviews = Juicer.selectJViews(root, false);
        for (JuicerView jview : jviews) {
            jview.holdViewModel(this);
            JuicerViewConfig config = jview.getConfig();
            // jbind
            if (config.jbind != null) {
                List<JuicerView> jviewList = jbindReference.get(config.jbind);
                if (jviewList == null) {
                    jviewList = new ArrayList<>();
                    jbindReference.put(config.jbind, jviewList);
                }
                jviewList.add(jview);
            }
            // jvisible
            if (config.jvisible != null) {
                // Every '!' is removed, so "flag" and "!flag" share one list; the negation is read
                // again from each view's config when notifying.
                String s = config.jvisible.replace("!", "");
                List<JuicerView> jviewList = jvisibleReference.get(s);
                if (jviewList == null) {
                    jviewList = new ArrayList<>();
                    jvisibleReference.put(s, jviewList);
                }
                jviewList.add(jview);
            }
            // jenable
            if (config.jenable != null) {
                String s = config.jenable.replace("!", "");
                List<JuicerView> jviewList = jenableReference.get(s);
                if (jviewList == null) {
                    jviewList = new ArrayList<>();
                    jenableReference.put(s, jviewList);
                }
                jviewList.add(jview);
            }
            // jclick
            if (config.jclick != null) {
                View v = (View) jview;
                // This replaces any click listener already set on the view.
                v.setOnClickListener(this);
            }
        }
    }

    public void setViewModelListener(ViewModelListener mvl) {
        this.mvl = mvl;
    }

    private void notifyViewdataChanged(JuicerView fromView, String viewdataName) {
        // On the main thread the refresh runs at once; otherwise it is posted and reads whatever
        // viewdata holds when it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyChange(fromView, viewdataName);
        } else {
            root.post(new Runnable() {
                @Override
                public void run() {
                    notifyChange(fromView, viewdataName);
                }
            });
        }
    }

    private void notifyChange(JuicerView fromJView, String viewdataName) {
        // Lookup uses the exact key written, so a put to "a.b" refreshes views bound to "a.b" but
        // not views bound to "a".
        List<JuicerView> jviewList = jbindReference.get(viewdataName);
        if (jviewList != null) for (JuicerView jview : jviewList) {
            // The view that caused the change through triggerPut is not re-rendered, so its own
            // input isn't overwritten; putObject passes null, so every bound view renders.
            if (jview != fromJView) {
                jview.render(viewdata, false);
            }
        }
        jviewList = jvisibleReference.get(viewdataName);
        if (jviewList != null) for (JuicerView jview : jviewList) {
            View view = (View) jview;
            // The key is read the same way putObject writes it, so dotted keys resolve to nested
            // values.
            boolean visible = getBooleanValue(viewdataName);
            if (jview.getConfig().jvisible.charAt(0) == '!') {
                view.setVisibility(!visible ? View.VISIBLE : View.GONE);
            } else {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        jviewList = jenableReference.get(viewdataName);
        if (jviewList != null) for (JuicerView jview : jviewList) {
            View view = (View) jview;
            boolean enable = getBooleanValue(viewdataName);
            if (jview.getConfig().jenable.charAt(0) == '!') {
                view.setEnabled(!enable);
            } else {
                view.setEnabled(enable);
            }
        }
        if (mvl != null) {
            mvl.onModelChanged(viewdataName);
        }
    }

    private boolean getBooleanValue(String key) {
        // fastjson's castToBoolean converts non-Boolean values, and a missing key or a null result
        // reads as false.
        Boolean value = TypeUtils.castToBoolean(JSONUtil.getObject(viewdata, key, null));
        return value != null && value;
    }

    @Override
    public void onClick(View v) {
        if (mvl != null) {
            // The action passed is the clicked view's jclick string.
            mvl.onClick(((JuicerView) v).getConfig().jclick, (JuicerView) v, v);
        }
    }

    public void put(String key, String value) {
        putObject(key, value);
    }

    public void put(String key, int value) {
        putObject(key, value);
    }

    public void put(String key, long value) {
        putObject(key, value);
    }

    public void put(String key, boolean value) {
        putObject(key, value);
    }

    public void putAll(JSONObject viewdata) {
        // The passed object itself becomes the model without a copy, and no listener is called for
        // this replacement.
        this.viewdata = viewdata;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The tree is selected again instead of using the indexes, so every JuicerView is
            // rendered, including views added since construction.
            List<JuicerView> list = Juicer.selectJViews(root, false);
            for (final JuicerView jView : list) {
                JuicerUtil.renderView(jView, this.viewdata, false);
            }
        } else {
            root.post(new Runnable() {
                @Override
                public void run() {
                    List<JuicerView> list = Juicer.selectJViews(root, false);
                    for (final JuicerView jView : list) {
                        JuicerUtil.renderView(jView, ViewModel.this.viewdata, false);
                    }
                }
            });
        }
    }

    private void putObject(String key, Object value) {
        // Example: with viewdata {"a":1}, put("a",1) finds Integer 1 equal and does nothing,
        // put("a",2) writes and notifies, and put("a",1L) also notifies because Long 1 does not
        // equal Integer 1.
        Object oldValue = JSONUtil.getObject(viewdata, key, null);
        // Putting null over a missing key is the only case that sends no notification.
        boolean changed = value != null ? !value.equals(oldValue) : oldValue != null ? !oldValue.equals(value) : true;
        if (changed) {
            JSONUtil.putObject(viewdata, key, value);
            notifyViewdataChanged(null, key);
        }
    }

    public void triggerPut(JuicerView jview, String name, Object value) {
        // Unlike putObject, there is no equality check, so every call writes and notifies.
        JSONUtil.putObject(viewdata, name, value);
        notifyViewdataChanged(jview, name);
    }

    public JSONObject getViewdata() {
        return viewdata;
    }

    public View getRootView() {
        return root;
    }

    public Context getContext() {
        return root.getContext();
    }

    public View getView(int id) {
        return root.findViewById(id);
    }

    public <E> E getView(int id, Class<E> type) {
        // The cast is unchecked, so a wrong type fails with ClassCastException where the caller
        // uses the result.
        return (E) root.findViewById(id);
    }

}
