/*
 * Visibility picker: tapping the row opens JPrivacyListActivity, and its callback passes the
 * chosen type and people back into setType. setType stores both, updates the label and, for the
 * include and exclude types, fills the user panel with names and avatars. toFormData then writes
 * the type and each person's selectInfo under fixed keys, not under cfg.jbind. The project and
 * company IDs are passed as they are when the row is tapped, so they are 0 unless set beforehand.
 */
package com.obratra.app.jview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.JPrivacyListActivity;
import com.obratra.app.comp.SelectPeopleActivity;
import com.valretro.common.util.ViewUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.util.List;

/**
 * 可见性设置
 */
public class JPrivacyEditView extends LinearLayout implements JuicerView {

    private JuicerViewConfig cfg;
    /**
     * Both stay 0 until setProjectId and setCompanyId are called; they are read only when the
     * picker opens.
     */
    private long projectId;
    private long companyId;
    /**
     * Starts as public with no people, which is what toFormData sends if nothing is chosen, since
     * render loads nothing.
     */
    private String type = "public";
    private List<SelectPeopleActivity.PeopleItem> peopleList;

    public JPrivacyEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View rootView = ViewUtil.inflate(getContext(), R.layout.jview_form_privacy_view);
        ViewUtil.addView(this, rootView, true, false);

        if (!this.isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JPrivacyEditView);
            // Clicks on the inflated root, not on this layout itself, open the picker.
            rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    JPrivacyListActivity.startActivity(getContext(), projectId, companyId,
                        new JPrivacyListActivity.Listener() {
                            @Override
                            public void onSelected(String type, List<SelectPeopleActivity.PeopleItem> peopleList) {
                                // The selection goes through setType, the same path as a direct
                                // call, so the stored type, list and display all update together.
                                setType(type, peopleList);
                            }
                        });
                }
            });
        }
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    private void addPeopleList(List<SelectPeopleActivity.PeopleItem> list) {
        LinearLayout ll = (LinearLayout) findViewById(R.id.userList);
        // Old rows are removed first so that repeated selections do not stack up.
        ll.removeAllViews();
        for (SelectPeopleActivity.PeopleItem item : list) {
            View view = ViewUtil.inflate(getContext(), R.layout.tpl_user);
            TextView nameTextView = (TextView) view.findViewById(R.id.name);
            ImageView headImageView = (ImageView) view.findViewById(R.id.head);
            nameTextView.setText(item.name);
            // Avatars load with the application context, so the request is not tied to this view's
            // activity lifecycle.
            Glide.with(getContext().getApplicationContext()).load(item.head).into(headImageView);

            ViewUtil.addView(ll, view, false, false, 0, 8, 0, 0);
        }
    }

    public void setType(String type, List<SelectPeopleActivity.PeopleItem> list) {
        TextView privacyTypeTextView = (TextView) findViewById(R.id.privacyType);
        View view = findViewById(R.id.userListPanel);
        // Type and list are stored before the switch, so an unknown type is still kept and sent
        // while the label and panel keep their previous state.
        this.type = type;
        this.peopleList = list;
        // Only include and exclude show the panel; public and private hide it but still keep
        // whatever list was passed.
        switch (type) {
            case "public":
                privacyTypeTextView.setText("公开");
                view.setVisibility(GONE);
                break;
            case "private":
                privacyTypeTextView.setText("私密");
                view.setVisibility(GONE);
                break;
            case "include":
                privacyTypeTextView.setText("白名单");
                view.setVisibility(VISIBLE);
                addPeopleList(list);
                break;
            case "exclude":
                privacyTypeTextView.setText("黑名单");
                view.setVisibility(VISIBLE);
                addPeopleList(list);
                break;
        }
    }

    public String getType() {
        return type;
    }

    public List<SelectPeopleActivity.PeopleItem> getPeopleList() {
        return peopleList;
    }

    /**
     * Maps each person to their selectInfo in list order; a null list, as before any selection,
     * gives an empty array.
     */
    public String[] getPeopleListId() {
        List<SelectPeopleActivity.PeopleItem> list = getPeopleList();
        if (list != null) {
            String[] ids = new String[list.size()];
            for (int i = 0; i < list.size(); ++i) {
                ids[i] = list.get(i).selectInfo;
            }
            return ids;
        }
        return new String[0];
    }

    @Override
    public void toFormData(JSONObject json) {
        // The keys visibleType and userInfoArray are fixed, so two such views in one form write
        // the same entries.
        json.put("visibleType", getType());
        json.put("userInfoArray", getPeopleListId());
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {

    }

    /**
     * Nothing is loaded from data; only setType sets the state.
     */
    @Override
    public void render(JSONObject root, boolean even) {

    }

    @Override
    public ValidateResult validate() {
        return null;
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
}
