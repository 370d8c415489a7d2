/*
 * Shows a company's contacts in a letter-indexed list and lets the user open one, add one, or
 * delete several at once. onResume fetches the list on every return to the foreground, with
 * caching, and stores the server's permission object in acl. A long press enters delete mode only
 * when acl allows deletion. In delete mode, taps toggle a selected flag instead of opening
 * details, and the delete button sends the selected contact ids. The fields deleteMode, acl and
 * inited are shared by the listeners and callbacks, so the list must have loaded before the acl
 * checks work.
 */
package com.obratra.company;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.juicer.list.JIndexListView;
import com.valretro.juicer.view.JListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CompanyContactActivity extends BaseActivity {

    /**
     * Puts companyId into the intent; onCreate reads it back, with 0 when the extra is absent.
     */
    public static void startActivity(Context context, long companyId) {
        Intent intent = new Intent(context, CompanyContactActivity.class);
        intent.putExtra("companyId", companyId);
        context.startActivity(intent);
    }

    private long companyId;
    private JIndexListView list;
    /**
     * When true, taps toggle selection and refreshList swaps the create button for the delete
     * button.
     */
    private boolean deleteMode = false;
    /**
     * Permission object from the most recent list response, read for canDelete on long press and
     * for canAdd on the create button.
     */
    private JSONObject acl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        companyId = getIntent().getLongExtra("companyId", 0);
        setContentView(R.layout.company_contact);
        list = getView(R.id.list, JIndexListView.class);
        list.setOnItemLongClickListener(new JIndexListView.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position, JListView.ListItem item) {
                // Delete mode depends on the server's permission, so a user without canDelete gets
                // no reaction to a long press.
                if (acl.getBooleanValue("canDelete")) {
                    deleteMode = true;
                    refreshList();
                }
            }
        });
        list.setOnItemClickListener(new JIndexListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, JListView.ListItem item) {
                if (deleteMode) {
                    // Flips the item's own selected flag, and the adapter is notified so the row
                    // redraws with its new state.
                    item.viewData.put("selected", !item.viewData.getBooleanValue("selected"));
                    list.getAdapter().notifyDataSetChanged();
                } else {
                    // In normal mode the tap opens the detail screen for that row's contactId,
                    // which comes from the server data.
                    CompanyContactInfoActivity.startActivity(list.getContext(), companyId, item.viewData.getLongValue("contactId"));
                }
            }
        });
    }

    /**
     * Keeps the buttons and each item's deleteMode flag in line with the field, and clears every
     * selection, so entering or leaving delete mode always starts with nothing selected.
     */
    private void refreshList() {
        getView(R.id.create).setVisibility(deleteMode ? View.GONE: View.VISIBLE);
        getView(R.id.delete).setVisibility(deleteMode ? View.VISIBLE: View.GONE);
        for (JListView.ListItem item: list.getSourceItems()) {
            item.viewData.put("deleteMode", deleteMode);
            item.viewData.put("selected", false);
        }
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * Becomes true after the first successful load; from then on, resumes refresh without a
     * spinner and cached data is no longer accepted.
     */
    private boolean inited = false;

    @Override
    protected void onResume() {
        super.onResume();

        final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
        // The spinner appears only on the first load; later reloads replace the list that is
        // already on screen.
        if (!inited) loadingLayout.showLoading();

        JSONObject request = new JSONObject();
        request.put("companyId", companyId);

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.cache = true;

        Http.request(this, "/company/contact/list/v1", request, requestConfig, new Response() {
            @Override
            public boolean onCached(JSONObject data) {
                // Cached data is accepted only until the first successful load.
                return !inited;
            }

            @Override
            public void onSuccess(JSONObject data, String message) {
                inited = true;

                JSONArray contactArray = data.getJSONArray("contactArray");
                List<JListView.ListItem> listItems = new ArrayList<>(contactArray.size());
                for (int i = 0; i < contactArray.size(); i++) {
                    JSONObject contact = contactArray.getJSONObject(i);
                    // The first character of nickName is stored as shortName so the row layout can
                    // show it.
                    contact.put("shortName", contact.getString("nickName").charAt(0));
                    listItems.add(list.parse(contact, R.layout.company_contact_item));
                }
                // The list is grouped by the letter field supplied by the server for each contact.
                list.setListData(listItems, "letter");

                acl = data.getJSONObject("acl");
                // The create button follows canAdd each time the list loads.
                getView(R.id.create).setVisibility(acl.getBooleanValue("canAdd") ? View.VISIBLE: View.GONE);

                loadingLayout.hideLoading();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first leaves delete mode and clears selections; only a second back closes the
        // screen.
        if (deleteMode) {
            deleteMode = false;
            refreshList();
        } else {
            super.onBackPressed();
        }
    }

    public void create(View view) {
        CompanyContactCreateActivity.startActivity(this, companyId);
    }

    public void delete(View view) {
        // Gathers the contactId of every selected item across all source items.
        List<Long> contactIdArray = new LinkedList<>();
        for (JListView.ListItem listItem: list.getSourceItems()) {
            if (listItem.viewData.getBooleanValue("selected")) {
                contactIdArray.add(listItem.viewData.getLongValue("contactId"));
            }
        }
        // With nothing selected, no request is sent.
        if (!contactIdArray.isEmpty()) {
            JSONObject request = new JSONObject();
            request.put("companyId", companyId);
            request.put("contactIdArray", contactIdArray.toArray(new Long[contactIdArray.size()]));

            RequestConfig config = new RequestConfig();
            config.mask = true;

            Http.request(this, "/company/contact/delete/v1", request, config, new Response() {
                @Override
                public void onSuccess(JSONObject data, String message) {
                    Toast.makeText(CompanyContactActivity.this, "删除成功", Toast.LENGTH_SHORT).show();

                    deleteMode = false;
                    refreshList();
                    // Calling onResume directly fetches the list again; inited is already true, so
                    // no spinner appears.
                    onResume();
                }
            });
        }
    }
}
