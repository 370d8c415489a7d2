/*
 * Shows every record of one ledger account in a swipe list, fetched in a single request and
 * rebuilt from scratch on each pull-to-refresh. Each record's quantity is turned into a signed
 * string using the account's unit, and its create time is formatted. Tapping an item opens the
 * record detail screen with that item's own ids.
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
import com.valretro.common.util.TimeUtil;

public class LedgerRecordListActivity extends BaseActivity {

    /**
     * Inside onSuccess a local JSONArray named list hides this field, which is why the callback
     * reaches it through LedgerRecordListActivity.this.
     */
    private JSwipeListView list;

    private long companyId;
    private long accountId;

    public static void startActivity(Context ctx, long companyId, long accountId) {
        Intent intent = new Intent(ctx, LedgerRecordListActivity.class);
        intent.putExtra("companyId", companyId);
        intent.putExtra("accountId", accountId);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_ledger_record_list);
        companyId = getIntent().getLongExtra("companyId", 0);
        accountId = getIntent().getLongExtra("accountId", 0);

        list = getView(R.id.list, JSwipeListView.class);
        list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
            @Override
            public void onItemClick(View v, JSONObject item, int position) {
                // The item's accountId is passed as the detail screen's ledger id.
                LedgerRecordInfoActivity.startActivity(LedgerRecordListActivity.this,
                        item.getLongValue("accountId"), item.getLongValue("recordId"));
            }

            @Override
            public void onPullRefresh() {
                getData();
            }
        });
        getData();
    }

    /**
     * Clears the adapter before requesting, so a refresh replaces the rows instead of appending
     * duplicates.
     */
    private void getData() {
        list.showLoading();
        list.getAdapter().clear(true);
        JSONObject params = new JSONObject();
        params.put("companyId", companyId);
        params.put("accountId", accountId);
        // Index 0 with Integer.MAX_VALUE as the size asks for every record in one page.
        params.put("nextIndex", 0);
        params.put("nextSize", Integer.MAX_VALUE);
        RequestConfig requestConfig = new RequestConfig();
        requestConfig.cache = true;
        requestConfig.setLoadingView(list);
        Http.request(this, "/project/materialAccount/record/list/v1", params, requestConfig, new Response() {
            @Override
            public void onSuccess(JSONObject result, String info) {
                // The unit comes from the account object, not from each item, so every row shares
                // one unit.
                JSONObject account = result.getJSONObject("account");
                JSONArray list = result.getJSONArray("list");
                for (int i = 0; i < list.size(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    // Example: in the first case, num 3 with unit "t" becomes "+3.0t", since
                    // getFloatValue yields 3.0 before string concatenation.
                    switch (item.getString("type")) {
                        case "进场":
                            item.put("num", "+" + item.getFloatValue("num") + account.getString("unit"));
                            break;
                        case "使用":
                            item.put("num", "-" + item.getFloatValue("num") + account.getString("unit"));
                            break;
                        // Any other type, including the third one, gets no sign.
                        default:
                            item.put("num", item.getFloatValue("num") + account.getString("unit"));
                            break;
                    }
                    item.put("createTime", TimeUtil.format(item.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                    // Items are added with false, and the adapter is notified only once after the
                    // loop.
                    LedgerRecordListActivity.this.list.getAdapter().addItem(LedgerRecordListActivity.this.list.parse(item, R.layout.p_ledger_record_list_item), false);
                }
                LedgerRecordListActivity.this.list.getAdapter().notifyDataSetChanged();
                LedgerRecordListActivity.this.list.hideLoading();
            }
        });
    }

}
