/*
 * Shows a row of filter conditions, each of which opens a popup of checkable values, and reports
 * the chosen values for every field to a listener. setValue must be called first. It rewrites each
 * condition's plain string list into objects that carry a name and a selected flag, keeps the
 * array as shared state, and adds one clickable cell per condition, tagged with its JSON object.
 * Clicking a cell builds a fresh popup from that object. Checkbox changes stay in the views until
 * OK copies them back into the JSON, relabels the cell and rebuilds the full field-to-values map.
 */
package com.obratra.app.comp;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.valretro.common.util.PixUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 筛选条件控件
 */
public class FilterView extends LinearLayout {

    /**
     * Width of the default display in pixels, read once in the constructor; the condition cell
     * widths and the popup width are both derived from it.
     */
    private int screenWidth;
    private LayoutInflater inflater;

    /**
     * Condition array given to setValue after its value lists were converted; it holds the
     * selection state that every popup and the OK handler read.
     */
    private JSONArray filterValue;

    private OnFilterChangeListener onFilterChangeListener;

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            // The cast requires an Activity context; the edit-mode guard skips this in the layout
            // preview, which leaves the inflater null.
            screenWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
            inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.common_filter_view, null);
            // -1 and -2 mean MATCH_PARENT width and WRAP_CONTENT height.
            addView(view, new LayoutParams(-1, -2));
        }
    }

    //每个元素的格式: {"label": ..., "field": ..., "value": [...]}
    public void setValue(JSONArray value) {
        // Mutates the caller's array in place, replacing each string list with {"name",
        // "selected": false} objects, so every condition starts with nothing selected.
        for (int i = 0; i < value.size(); i++) {
            JSONObject f = value.getJSONObject(i);
            JSONArray values = new JSONArray();
            JSONArray vs = f.getJSONArray("value");
            for (int j = 0; j < vs.size(); j++) {
                JSONObject temp = new JSONObject();
                temp.put("name", vs.getString(j));
                temp.put("selected", false);
                values.add(temp);
            }
            f.put("value", values);
        }
        this.filterValue = value;

        for (int i = 0; i < filterValue.size(); i++) {
            final JSONObject f = filterValue.getJSONObject(i);
            // The tag carries the condition object so showPopView can reach its values and
            // original label.
            final View conditionView = inflater.inflate(R.layout.common_filter_view_condition, null);
            conditionView.setTag(f);
            ((TextView) conditionView.findViewById(R.id.label)).setText(f.getString("label"));
            //计算条件view的宽度
            int w = (screenWidth - PixUtil.dip2px(getContext(), 8) * (filterValue.size() + 1)) / filterValue.size();
            // Weight 1 lets the cells share any width left over.
            LayoutParams lp = new LayoutParams(w, -1, 1);
            int pix4 = PixUtil.dip2px(getContext(), 4);
            // 4dp on each side of each cell adds up to 8dp between neighbours, matching the gap
            // used in the width formula.
            lp.setMargins(pix4, pix4, pix4, pix4);
            ((LinearLayout) (findViewById(R.id.condition))).addView(conditionView, lp);
            conditionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopView(conditionView);
                }
            });
        }

    }

    /**
     * Each call inflates a new popup whose checkboxes start from the stored selected flags, so
     * changes not confirmed with OK are lost when the popup closes.
     */
    private void showPopView(final View conditionView) {
        final JSONObject f = (JSONObject) conditionView.getTag();
        final View v = inflater.inflate(R.layout.common_filter_view_result, null);
        //PopupWindow的宽度为屏幕宽度减去两侧边距
        int paddingLeft = PixUtil.dip2px(getContext(), 8);
        // 8dp margin on each side; in the 1080px example, 1080 - 48 = 1032px, and each value cell
        // below gets half of that.
        int w = screenWidth - paddingLeft * 2;
        final PopupWindow popupWindow = new PopupWindow(v, w, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(10.0f);
        }
        final GridLayout grid = (GridLayout) v.findViewById(R.id.grid);
        JSONArray values = f.getJSONArray("value");
        for (int i = 0; i < values.size(); i++) {
            JSONObject temp = values.getJSONObject(i);
            View pv = inflater.inflate(R.layout.common_filter_view_value, null);
            // The tag links the cell to its value object so OK can write the checkbox state back.
            pv.setTag(temp);
            pv.setLayoutParams(new ViewGroup.LayoutParams(w / 2, LayoutParams.WRAP_CONTENT));
            pv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox cb = (CheckBox) view.findViewById(R.id.selected);
                    // Clicking anywhere in the cell flips its checkbox; the JSON is not touched
                    // until OK.
                    cb.toggle();
                }
            });
            grid.addView(pv);
            TextView label = (TextView) pv.findViewById(R.id.label);
            CheckBox cb = (CheckBox) pv.findViewById(R.id.selected);
            label.setText(temp.getString("name"));
            cb.setChecked(temp.getBooleanValue("selected"));
        }
        View all = v.findViewById(R.id.all);
        all.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView all = (TextView) view;
                String text = all.getText().toString();
                boolean select;
                // The button text doubles as state: "全选" checks every box and switches to "反选",
                // and any other text unchecks all and switches back. The text comes from the
                // layout each time, so it does not reflect the current selection.
                if (text.equals("全选")) {
                    all.setText("反选");
                    select = true;
                } else {
                    all.setText("全选");
                    select = false;
                }
                for (int i = 0; i < grid.getChildCount(); i++) {
                    View tag = grid.getChildAt(i);
                    CheckBox cb = (CheckBox) tag.findViewById(R.id.selected);
                    cb.setChecked(select);
                }
            }
        });
        View ok = v.findViewById(R.id.ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < grid.getChildCount(); i++) {
                    View tag = grid.getChildAt(i);
                    CheckBox cb = (CheckBox) tag.findViewById(R.id.selected);
                    // This local hides the field only inside the loop; after the loop, filterValue
                    // again means the whole condition array.
                    JSONObject filterValue = (JSONObject) tag.getTag();
                    filterValue.put("selected", cb.isChecked());
                    if (cb.isChecked()) {
                        sb.append(filterValue.getString("name"));
                        sb.append(";");
                    }
                }
                // With nothing checked, the cell falls back to its original label; otherwise it
                // shows the chosen names, each followed by a semicolon.
                if(sb.length() == 0){
                    sb.append(((JSONObject) conditionView.getTag()).getString("label"));
                }
                ((TextView) (conditionView.findViewById(R.id.label))).setText(sb.toString());
                popupWindow.dismiss();
                if (onFilterChangeListener != null) {
                    // Built from every condition, not just the edited one, so each field maps to
                    // its selected names, possibly an empty array.
                    Map<String, String[]> value = new HashMap();
                    for (int i = 0; i < filterValue.size(); i++) {
                        List<String> filter = new ArrayList<>();
                        JSONArray values = filterValue.getJSONObject(i).getJSONArray("value");
                        for (int j = 0; j < values.size(); j++) {
                            if (values.getJSONObject(j).getBooleanValue("selected")) {
                                filter.add(values.getJSONObject(j).getString("name"));
                            }
                        }
                        value.put(filterValue.getJSONObject(i).getString("field"), filter.toArray(new String[filter.size()]));
                    }
                    Log.d("sdfsf", JSON.toJSONString(value, true));
                    onFilterChangeListener.onChange(value);
                }
            }
        });
        // The x offset of 8dp lines the popup up with the side margins below this view.
        popupWindow.showAsDropDown(this, paddingLeft, 0);
    }

    public interface OnFilterChangeListener {
        void onChange(Map<String, String[]> value);
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops the notifications.
     */
    public void setOnFilterChangeListener(OnFilterChangeListener onFilterChangeListener) {
        this.onFilterChangeListener = onFilterChangeListener;
    }
}
