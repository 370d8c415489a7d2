/*
 * Lists a company's certificates with pull refresh, an optional tag filter and a button to create
 * a new one. The list is not paged: each request replaces the whole list for the chosen tag. Each
 * response also rebuilds the filter dialog's choices from the returned tags, so filter does
 * nothing until the first response. Tapping a row opens its detail and marks it read locally; a
 * ListRefresh event reloads the list without a tag.
 */
package com.obratra.company.cert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;

public class CertListActivity extends BaseActivity {
    protected static final String tag = CertListActivity.class.getName();

    private long companyId;
    private JSwipeListView list;
    /**
     * Filter choices: index 0 is the fixed "all" entry and the rest copy tagArray in order.
     */
    private String[] items;

    public static void startActivity(Context fromActivity, long companyId) {
        Intent intent = new Intent(fromActivity, CertListActivity.class);
        intent.putExtra("companyId", companyId);
        fromActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_cert_list);

        companyId = getIntent().getLongExtra("companyId", 0L);
        list = getView(R.id.list, JSwipeListView.class);

        list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                // Sets readState locally and redraws so the row re-binds as read without a new
                // request.
                CertInfoActivity.startActivity(CertListActivity.this, item.getLongValue("certificateId"));
                item.put("readState", true);
                list.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onPullRefresh() {
                // Pull refresh and event reloads pass a null tag, so they drop any filter chosen
                // in the dialog.
                getData(true, null);
            }
        });

        getData(false, null);

        addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
            @Override
            public void onEventPost(Object obj) {
                getData(true, null);
            }
        });
    }

    public void create(View view) {
        CertCreateActivity.startActivity(this, companyId);
    }

    public void filter(View view) {
        // Still null until the first successful response, so the dialog is not shown before then.
        if (items != null) {
            DialogUtil.list(this, "选择证书标签", items, new DialogUtil.OnListSelectListener() {
                @Override
                public void onSelect(int position, String item) {
                    // The "all" entry sends a null tag; any other choice sends its own text as the
                    // tag.
                    if (item.equals("全部")) {
                        getData(true, null);
                    } else {
                        getData(true, item);
                    }
                }
            });
        }
    }

    /**
     * The tag parameter shadows the static tag field inside this method.
     */
    private void getData(boolean refresh, String tag) {
        list.showLoading();

        // Only refreshes clear the adapter; the first load starts from an empty list.
        if (refresh) {
            list.getAdapter().clear(true);
        }

        JSONObject params = new JSONObject();
        params.put("companyId", companyId);
        params.put("tag", tag);

        RequestConfig config = new RequestConfig();
        config.cache = true;
        config.setLoadingView(list);

        Http.request(this, "/company/user/certificate/list/v1", params, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String msg) {
                JSONArray tagArray = data.getJSONArray("tagArray");
                // Rebuilt on every response, one slot larger than tagArray; e.g. two tags give a
                // length of 3.
                items = new String[tagArray.size() + 1];
                items[0] = "全部";

                for (int i = 0; i < tagArray.size(); i++) {
                    items[i + 1] = tagArray.getString(i);
                }

                JSONArray certificateArray = data.getJSONArray("certificateArray");
                for (int i = 0; i < certificateArray.size(); i++) {
                    JSONObject certificate = certificateArray.getJSONObject(i);

                    // Replaces the numeric createTime with a date-only string in place.
                    certificate.put("createTime", TimeUtil.format(certificate.getLongValue("createTime"), "yyyy-MM-dd"));

                    // A positive expireDate is formatted as a date; 0 or a missing value is
                    // replaced by a fixed placeholder text.
                    if (certificate.getLongValue("expireDate") > 0) {
                        certificate.put("expireDate", TimeUtil.format(certificate.getLongValue("expireDate"), "yyyy-MM-dd"));
                    } else {
                        certificate.put("expireDate", "未设置提醒");
                    }

                    // tagVisible is true only when the certificate has a non-empty tag.
                    certificate.put("tagVisible", !StringUtil.isEmpty(certificate.getString("tag")));

                    // Items are added without a per-item refresh; the adapter is notified once
                    // after the loop.
                    list.getAdapter().addItem(list.parse(certificate, R.layout.c_cert_list_item), false);
                }

                list.getAdapter().notifyDataSetChanged();
                list.hideLoading();
            }
        });
    }
}
