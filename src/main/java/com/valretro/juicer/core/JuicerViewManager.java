/*
 * Keeps a static registry of the attributes each JuicerView class declares, then uses it to turn a
 * view's XML attributes into a JuicerViewConfig. Registration scans a generated styleable class
 * for index fields named "ViewName_attr". Parsing first rejects unknown "j" attributes, then reads
 * each present styleable index and maps it back to an attribute name.
 */
package com.valretro.juicer.core;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.valretro.juicer.R;
import com.valretro.juicer.view.JButton;
import com.valretro.juicer.view.JCheckBox;
import com.valretro.juicer.view.JCircleImageView;
import com.valretro.juicer.view.JEachView;
import com.valretro.juicer.view.JEditText;
import com.valretro.juicer.view.JFormView;
import com.valretro.juicer.view.JFrameLayout;
import com.valretro.juicer.view.JGridLayout;
import com.valretro.juicer.view.JGridView;
import com.valretro.juicer.view.JImageView;
import com.valretro.juicer.view.JLinearLayout;
import com.valretro.juicer.view.JListView;
import com.valretro.juicer.view.JRecyclerView;
import com.valretro.juicer.view.JRelativeLayout;
import com.valretro.juicer.view.JRoundedImageView;
import com.valretro.juicer.view.JSwitch;
import com.valretro.juicer.view.JTextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JuicerViewManager {

    /**
     * The map is keyed by the class's simple name, so a subclass with another simple name needs
     * its own registration.
     */
    private final static Map<String, JuicerViewMeta> AttributeSetMap = new HashMap<>();

    static {
        // The built-in views are registered once, when this class first loads, against this
        // library's styleable class.
        List<Class<? extends JuicerView>> jviews = new LinkedList<>();
        jviews.add(JButton.class);
        jviews.add(JCheckBox.class);
        jviews.add(JEachView.class);
        jviews.add(JEditText.class);
        jviews.add(JFormView.class);
        jviews.add(JFrameLayout.class);
        jviews.add(JGridLayout.class);
        jviews.add(JGridView.class);
        jviews.add(JImageView.class);
        jviews.add(JRoundedImageView.class);
        jviews.add(JCircleImageView.class);
        jviews.add(JLinearLayout.class);
        jviews.add(JListView.class);
        jviews.add(JRecyclerView.class);
        jviews.add(JRelativeLayout.class);
        jviews.add(JSwitch.class);
        jviews.add(JTextView.class);
        registJView(R.styleable.class, jviews);
    }

    /**
     * For example, a styleable int field JTextView_jbind holding 0 records index 0 as "jbind" in
     * JTextView's meta.
     */
    public static void registJView(final Class<?> AttrsClass, List<Class<? extends JuicerView>> jviewClasses) {
        for (Class<? extends JuicerView> jviewClass : jviewClasses) {
            String viewName = jviewClass.getSimpleName();
            // Registering a class again replaces its meta, dropping attributes found for it by
            // earlier calls.
            AttributeSetMap.put(viewName, new JuicerViewMeta(viewName));
        }
        Field[] fields = AttrsClass.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            // Fields are matched against every registered view, including views from earlier
            // calls, not just the classes passed now.
            for (String viewName : AttributeSetMap.keySet()) {
                // The trailing underscore leaves out the styleable array field named after the
                // view itself, which holds an int[] rather than an index.
                if (name.startsWith(viewName + "_")) {
                    JuicerViewMeta jviewMeta = AttributeSetMap.get(viewName);
                    try {
                        String attr = name.replace(viewName + "_", "");
                        // The field is static, so the receiver passed is null.
                        int index = fields[i].getInt(null);
                        jviewMeta.attrindex.put(index, attr);
                        jviewMeta.attrset.add(attr);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void showLog() {
        for (String s : AttributeSetMap.keySet()) {
            Log.d(JuicerViewManager.class.getSimpleName(), JSON.toJSONString(AttributeSetMap.get(s), true));
        }
    }

    public static JuicerViewConfig getJviewConfig(JuicerView jView, AttributeSet attrs, int[] styleable) {
        JuicerViewMeta jviewMeta = AttributeSetMap.get(jView.getClass().getSimpleName());
        // The view's class must be registered before any view of it is inflated with this call.
        if (jviewMeta == null) throw new RuntimeException(jView.getClass().getSimpleName() + "未注册");
        // With no attributes, the config keeps all its defaults.
        if (attrs == null) return new JuicerViewConfig();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attrName = attrs.getAttributeName(i);
            // 检查是否有自定义属性不存在
            if (attrName.startsWith("j")) {
                if (!jviewMeta.attrset.contains(attrName))
                    throw new RuntimeException("\u5c6c\u6027" + attrName + "未在" + jviewMeta.viewName + "中定义");
            }
        }
        JuicerViewConfig jviewConfig = new JuicerViewConfig();
        View view = (View) jView;
        // styleable must be the array whose index fields were registered for this view, because
        // the indices returned below are looked up in attrindex.
        TypedArray ta = view.getContext().obtainStyledAttributes(attrs, styleable);
        int len = ta.getIndexCount();
        for (int i = 0; i < len; i++) {
            int index = ta.getIndex(i);
            String attr = jviewMeta.attrindex.get(index);
            // Registered names with no case below are ignored here.
            switch (attr) {
                case "jbind":
                    jviewConfig.jbind = ta.getString(index);
                    break;
                case "jvisible":
                    jviewConfig.jvisible = ta.getString(index);
                    break;
                case "jenable":
                    jviewConfig.jenable = ta.getString(index);
                    break;
                case "jbackground":
                    jviewConfig.jbackground = ta.getString(index);
                    break;
                case "jheight":
                    jviewConfig.jheight = ta.getString(index);
                    break;
                case "jwidth":
                    jviewConfig.jwidth = ta.getString(index);
                    break;
                case "jclick":
                    jviewConfig.jclick = ta.getString(index);
                    break;
                case "jformfield":
                    jviewConfig.jformfield = ta.getBoolean(index, false);
                    break;
                case "jvalidateMsg":
                    jviewConfig.jvalidateMsg = ta.getString(index);
                    break;
                case "jvalidateMinLength":
                    jviewConfig.jvalidateMinLength = ta.getInt(index, 0);
                    break;
                case "jvalidateMaxLength":
                    jviewConfig.jvalidateMaxLength = ta.getInt(index, 0);
                    break;
                case "jlistPartClick":
                    jviewConfig.jlistPartClick = ta.getBoolean(index, false);
                    break;
                case "jlistPartLongClick":
                    jviewConfig.jlistPartLongClick = ta.getBoolean(index, false);
                    break;
            }
        }
        // Android pools TypedArray instances, so it must be recycled once reading is done, and no
        // read may follow this call.
        ta.recycle();
        return jviewConfig;
    }


}
