/*
 * Form field for picking people, shown as a row list that ends with an add entry, which each
 * rebuild appends again. Tapping add opens SelectPeopleActivity with the api, params, single flag,
 * current selection and filterSelf setting; its callback rebuilds the list from the chosen people,
 * and a delete tap removes one row. Each person row keeps its PeopleItem under "peopleItem", which
 * getSelectedPeopleInfo reads back to collect selectInfo values for toFormData and for the picker.
 * api and params stay null until setPeopleListData is called.
 */
package com.obratra.app.jview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.util.UserService;
import com.valretro.common.util.AttrUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JRecyclerView;

import java.util.LinkedList;
import java.util.List;

/**
 * 选人
 */
public class JSelectPeopleEditView extends LinearLayout implements JuicerView {

    private JuicerViewConfig cfg;
    private TextView label;
    private JRecyclerView userList;
    /**
     * When true, the picker is opened for a single choice and toFormData writes one value instead
     * of an array.
     */
    private boolean single = false;
    private String api;
    private JSONObject params;
    /**
     * Defaults to true and is read when setPeopleList runs and when the picker opens, so a change
     * affects only later calls.
     */
    private boolean filterSelf = true;

    public JSelectPeopleEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View rootView = LayoutInflater.from(context).inflate(R.layout.jview_form_selectpeople_view, null);
        addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (!this.isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JSelectPeopleEditView);
            userList = (JRecyclerView) rootView.findViewById(R.id.userList);
            label = (TextView) rootView.findViewById(R.id.label);

            label.setText(AttrUtil.getAttribute(context, attrs, R.styleable.JSelectPeopleEditView,
                    2, "标签"));
            // Index 3 sets single mode, default false.
            single = AttrUtil.getAttribute(context, attrs, R.styleable.JSelectPeopleEditView,
                    3, false);

            if (cfg.jvalidateMsg != null) {
                findViewById(R.id.star).setVisibility(VISIBLE);
            }

            userList.setOnListClickListener(new JRecyclerView.OnListClickListener() {
                @Override
                public void onItemClick(View view, JSONObject root, int position) {
                }

                @Override
                public void onItemPartClick(View view, JSONObject root, int position) {
                    // Only the delete and add parts are handled; clicks on the item itself do
                    // nothing.
                    switch (view.getId()) {
                        case R.id.delete:
                            userList.getAdapter().removeItem(position, true);
                            break;
                        case R.id.add:
                            // The current selection is collected first and passed to the picker
                            // along with the other settings.
                            String[] selectedIds = getSelectedPeopleInfo();
                            SelectPeopleActivity.startActivity(getContext(), api, params, single, false,
                                    selectedIds, filterSelf, new SelectPeopleActivity.Listener() {
                                        @Override
                                        public void onSelected(List<SelectPeopleActivity.PeopleItem> list) {
                                            // Clears every row, the add entry included, so the
                                            // result replaces the previous list rather than
                                            // merging with it.
                                            userList.getAdapter().clear(false);
                                            for (SelectPeopleActivity.PeopleItem item : list) {
                                                JSONObject o = new JSONObject();
                                                // getSelectedPeopleInfo relies on this key to tell
                                                // person rows from the add entry.
                                                o.put("peopleItem", item);
                                                o.put("smallHeadUrl", item.head);
                                                o.put("nickName", item.name);
                                                userList.getAdapter().addItem(userList.parse(o,
                                                        R.layout.jview_form_selectpeople_view_user), 0, false);
                                            }
                                            // The add entry is appended again after the people,
                                            // since clear removed it.
                                            userList.getAdapter().addItem(userList.parse(new JSONObject(),
                                                    R.layout.jview_form_selectpeople_view_add), false);
                                            // A single full refresh follows the batch of
                                            // additions.
                                            userList.getAdapter().notifyDataSetChanged();
                                        }
                                    });
                            break;
                    }
                }
            });

            userList.setDragListener(new JRecyclerView.DragListener() {
                @Override
                public void onSelectedChanged(View viewHolderItemView) {
                    // The mask marks the row while it is dragged; clearView hides it again when
                    // the drag ends.
                    viewHolderItemView.findViewById(R.id.mask).setVisibility(View.VISIBLE);
                }

                @Override
                public void clearView(View viewHolderItemView) {
                    viewHolderItemView.findViewById(R.id.mask).setVisibility(View.GONE);
                }
            });

            userList.setLastDraggable(false);
            //添加"增加"按钮
            userList.getAdapter().addItem(userList.parse(new JSONObject(), R.layout.jview_form_selectpeople_view_add), true);
        }
    }

    /**
     * Only stored here; these values become the picker's data source the next time add is tapped.
     */
    public void setPeopleListData(String api, JSONObject params) {
        this.api = api;
        this.params = params;
    }

    public String[] getSelectedPeopleInfo() {
        List<String> list = new LinkedList<>();
        // Rows without a peopleItem, such as the add entry, are skipped, so two people plus the
        // add entry give a two-element array in adapter order.
        for (int i = 0; i < userList.getAdapter().getItemCount(); i++) {
            JRecyclerView.ListItem it = (JRecyclerView.ListItem) userList.getAdapter().getData().get(i);
            SelectPeopleActivity.PeopleItem item = (SelectPeopleActivity.PeopleItem)
                    it.viewData.get("peopleItem");
            if (item != null) {
                list.add(item.selectInfo);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Replaces the list with people built from JSON objects that carry nickName, smallHeadUrl,
     * userId and selectInfo, then appends the add entry again.
     */
    public void setPeopleList(JSONArray peopleList) {
        userList.getAdapter().clear(false);
        for (int i = 0; i < peopleList.size(); i++) {
            JSONObject o = peopleList.getJSONObject(i);
            SelectPeopleActivity.PeopleItem item = new SelectPeopleActivity.PeopleItem();
            item.name = o.getString("nickName");
            item.head = o.getString("smallHeadUrl");
            // fastjson's getLongValue gives 0 for a missing userId.
            item.userId = o.getLongValue("userId");
            item.selectInfo = o.getString("selectInfo");
            // With filterSelf on, the current user's entry is dropped, e.g. with uid 42 an entry
            // whose userId is 42 is skipped; with it off every entry is kept.
            if (!filterSelf || item.userId != UserService.getUid(getContext())) {
                // The JSON object itself becomes the row data, and the added PeopleItem makes the
                // row count as a selected person.
                o.put("peopleItem", item);
                userList.getAdapter().addItem(userList.parse(o,
                        R.layout.jview_form_selectpeople_view_user), 0, false);
            }
        }
        userList.getAdapter().addItem(userList.parse(new JSONObject(),
                R.layout.jview_form_selectpeople_view_add), false);
        userList.getAdapter().notifyDataSetChanged();
    }

    public void setFilterSelf(boolean filterSelf) {
        this.filterSelf = filterSelf;
    }

    @Override
    public void toFormData(JSONObject parent) {
        // Single mode writes only the first selectInfo under cfg.jbind; otherwise it writes the
        // whole array.
        if (single) {
            parent.put(cfg.jbind, getSelectedPeopleInfo()[0]);
        } else {
            parent.put(cfg.jbind, getSelectedPeopleInfo());
        }
    }

    @Override
    public ValidateResult validate() {
        // The add entry is counted too, so more than one row means at least one person is
        // selected.
        return ValidateResult.newInstance(userList.getAdapter().getItemCount() > 1, this);
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {

    }

    /**
     * Nothing is loaded from data here; setPeopleList fills the list instead.
     */
    @Override
    public void render(JSONObject root, boolean even) {
    }
}
