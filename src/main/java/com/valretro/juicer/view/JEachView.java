/*
 * Repeats an item layout once for each element of a JSON array bound under jbind. render rebuilds
 * all children, each a ViewModel built from the jeachLayout resource and one element, and keeps
 * the array for the click handlers. Each child's tag holds its array index, and three shared
 * listeners read that tag to report clicks, long presses and clicks on sub-views flagged
 * jlistPartClick. toFormData gathers each child's form data into an array under the same key, and
 * validate checks the children's fields in order and stops at the first failure.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.util.List;

public class JEachView extends LinearLayout implements JuicerView {
    private JuicerViewConfig cfg;
    /**
     * Layout resource for one item; it stays 0 if the jeachLayout attribute is not set.
     */
    private int jeachLayout;
    private JSONArray mData;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnItemPartClickListener onItemPartClickListener;
    private OnClickListener itemClickListener;
    private OnLongClickListener itemLongClickListener;
    private OnClickListener itemPartClickListener;

    public JEachView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JEachView);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JEachView);
            // Only attributes set in XML are iterated, and jeachLayout is the only one read here;
            // the rest come from the shared config read above.
            final int count = a.getIndexCount();
            for (int i = 0; i < count; i++) {
                final int attr = a.getIndex(i);
                if (attr == R.styleable.JEachView_jeachLayout) {
                    jeachLayout = a.getResourceId(attr, 0);
                }
            }
            a.recycle();

            // The three listeners are created once and shared by every item. They locate the item
            // through the view's tag, so the tags and mData must come from the same render call.
            itemClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position, mData.getJSONObject(position));
                    }
                }
            };

            itemLongClickListener = new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = (int) v.getTag();
                    if (onItemLongClickListener != null) {
                        onItemLongClickListener.onItemLongClick(position, mData.getJSONObject(position));
                    }
                    return true;
                }
            };

            itemPartClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    if (onItemPartClickListener != null) {
                        // Part views carry their item's index as well, so getChildAt(position)
                        // returns the item's root view. This holds because render adds children in
                        // array order and nothing else is added to this layout.
                        ViewGroup item = (ViewGroup) JEachView.this.getChildAt(position);
                        onItemPartClickListener.onItemPartClick(item, v, position, mData.getJSONObject(position));
                    }
                }
            };
        }
    }


    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {

    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public void setOnItemPartClickListener(OnItemPartClickListener onItemPartClickListener) {
        this.onItemPartClickListener = onItemPartClickListener;
    }

    @Override
    public void toFormData(JSONObject jsonObject) {
        JSONArray forms = new JSONArray();
        JSONUtil.putJSONArray(jsonObject, cfg.jbind, forms);
        // Children are read in order, so element i of the form array matches the i-th rendered
        // item.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            JSONObject formData = Juicer.toFormData(view);
            forms.add(formData);
        }
    }

    @Override
    public void render(JSONObject jsonObject, boolean force) {
        // Old items are dropped and rebuilt on every render regardless of force; a missing or
        // empty array leaves the view empty.
        this.removeAllViews();
        JSONArray jsonArray = JSONUtil.getJSONArray(jsonObject, cfg.jbind);
        if (jsonArray != null && !jsonArray.isEmpty()) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                // 1-based position of the item, available to the item layout
                item.put("index", i + 1);
                ViewModel viewModel = new ViewModel(getContext(), jeachLayout, item);
                this.addView(viewModel.getRootView());
                // The tag is the 0-based array index, unlike the 1-based "index" value above, and
                // the listeners pass it back as position.
                viewModel.getRootView().setTag(i);
                viewModel.getRootView().setOnClickListener(itemClickListener);
                viewModel.getRootView().setOnLongClickListener(itemLongClickListener);
                // Bound views in the item whose config sets jlistPartClick get the same index tag
                // and the part-click listener, which replaces any click listener they already had.
                List<JuicerView> jviews = Juicer.selectJViews(viewModel.getRootView(), false);
                for (JuicerView jview : jviews) {
                    if (jview.getConfig().jlistPartClick) {
                        View view = (View) jview;
                        view.setTag(i);
                        view.setOnClickListener(itemPartClickListener);
                    }
                }
            }
        }
        // Kept after the children are built; the click listeners read elements from it by their
        // tag.
        this.mData = jsonArray;
    }


    public interface OnItemClickListener {
        void onItemClick(int position, JSONObject item);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position, JSONObject item);
    }

    public interface OnItemPartClickListener {
        void onItemPartClick(ViewGroup item, View view, int position, JSONObject itemData);
    }

    @Override
    public ValidateResult validate() {
        // Only bound views that are form fields and have a validation message are checked. The
        // first failure is returned as a new failing result naming that view, and if none fail,
        // the success result names this view.
        for (int i = 0; i < this.getChildCount(); i++) {
            View itemView = this.getChildAt(i);
            List<JuicerView> jviews = Juicer.selectJViews(itemView, true);
            for (JuicerView jview : jviews) {
                if (jview.getConfig().jformfield && jview.getConfig().jvalidateMsg != null) {
                    ValidateResult result = jview.validate();
                    if (!result.valid) {
                        return ValidateResult.newInstance(false, result.jview);
                    }
                }
            }
        }
        return ValidateResult.newInstance(true, this);
    }
}
