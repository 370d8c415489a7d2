/*
 * Shows a project's material accounts in a pull-to-refresh list, loaded in one request from
 * /project/materialAccount/list/v1. A tap opens LedgerRecordListActivity with the tapped account's
 * companyId and accountId. projectId is read from the Intent once, in onCreate, and every refresh
 * reuses it.
 */
package com.obratra.project.ledger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;

/**
 * Lists the material accounts (ledgers) of a project and opens an account's records on tap.
 */
public class LedgerListActivity extends BaseActivity {

    private JSwipeListView list;

    private long projectId;

    public static void startActivity(Context ctx, long projectId) {
        Intent intent = new Intent(ctx, LedgerListActivity.class);
        intent.putExtra("projectId", projectId);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_ledger_list);
        // Reads 0 when the extra is missing, and that 0 is sent unchanged.
        projectId = getIntent().getLongExtra("projectId", 0);

        list = getView(R.id.list, JSwipeListView.class);
        list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
            @Override
            public void onItemClick(View v, JSONObject item, int position) {
                LedgerRecordListActivity.startActivity(LedgerListActivity.this,
                        item.getLongValue("companyId"), item.getLongValue("accountId"));
            }

            @Override
            public void onPullRefresh() {
                getData();
            }
        });
        getData();
    }

    private void getData() {
        list.showLoading();
        // clear(true) empties and redraws at once, so old rows disappear while the new load runs.
        list.getAdapter().clear(true);
        JSONObject params = new JSONObject();
        params.put("projectId", projectId);
        // Starts the page at the first account.
        params.put("nextIndex", 0);
        // Every account in one page, as the record list does.
        params.put("nextSize", Integer.MAX_VALUE);
        RequestConfig requestConfig = new RequestConfig();
        requestConfig.cache = true;
        requestConfig.setLoadingView(list);
        Http.request(this, "/project/materialAccount/list/v1", params, requestConfig, new Response() {
            @Override
            public void onSuccess(JSONObject result, String info) {
                // The rows are cleared again before adding. However often a success answer
                // arrives, it therefore replaces the rows instead of appending to them.
                list.getAdapter().clear(false);
                JSONArray array = result.getJSONArray("list");
                for (int i = 0; i < array.size(); i++) {
                    list.getAdapter().addItem(list.parse(array.getJSONObject(i), R.layout.p_ledger_list_item), false);
                }
                list.getAdapter().notifyDataSetChanged();
                list.hideLoading();
            }
        });
    }
}
